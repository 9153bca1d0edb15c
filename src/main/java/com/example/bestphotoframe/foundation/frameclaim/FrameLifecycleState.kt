/*
 * Saved record linking this frame's lifecycle token to its device and family.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class FrameLifecycleState(
    val lifecycleToken: String,
    val deviceId: String,
    val familyId: String?,
    val familyName: String?,
    val status: String,
)
