/*
 * Five states that choose which body the device screen draws.
 */
package com.example.bestphotoframe.ui.phone

internal enum class FamilyDeviceGate { LOADING, READY, NEED_LOGIN, NEED_FAMILY, ERROR }
