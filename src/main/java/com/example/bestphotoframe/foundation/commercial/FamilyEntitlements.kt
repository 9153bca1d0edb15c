/*
 * Describes what a family may use; by default it allows one frame and five members, with no cloud,
 * remote or web features.
 */
package com.example.bestphotoframe.foundation.commercial

data class FamilyEntitlements(
    val cloudBackup: Boolean = false,
    val cloudStorageBytes: Long = 0L,
    val remoteManagement: Boolean = false,
    val remoteCamera: Boolean = false,
    val webManagement: Boolean = false,
    val maxFrames: Int = 1,
    val maxMembers: Int = 5
)
