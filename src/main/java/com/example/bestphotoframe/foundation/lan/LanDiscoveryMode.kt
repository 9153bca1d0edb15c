/*
 * Says whether local discovery is idle, advertising a frame or searching for frames.
 */
package com.example.bestphotoframe.foundation.lan

enum class LanDiscoveryMode {
    IDLE,
    ADVERTISE_FRAME,
    DISCOVER_FRAMES
}
