/*
 * Hotspot lifecycle states, set by PhoneDirectHotspotManager's start, stop and callbacks.
 */
package com.example.bestphotoframe.foundation.phone

enum class PhoneDirectHotspotStatus { IDLE, STARTING, ACTIVE, FAILED, UNSUPPORTED }
