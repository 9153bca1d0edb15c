/*
 * Holds, inside the module only, the three ports a frame advertises.
 */
package com.example.bestphotoframe.foundation.lan

internal data class FrameAdvertisementConfig(
    val servicePort: Int,
    val mediaPort: Int,
    val catalogPort: Int
)
