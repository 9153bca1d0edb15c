/*
 * The stages LAN discovery moves through, with ERROR kept separate from a normal STOPPED.
 */
package com.example.bestphotoframe.foundation.lan

enum class LanDiscoveryStatus {
    IDLE,
    STARTING,
    RUNNING,
    STOPPED,
    ERROR,
}
