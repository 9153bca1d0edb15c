/*
 * Holds the result of inspecting recovery data: a state, identifiers, counts for each kind of
 * item, generation numbers and an optional reason, with defaults that describe an empty
 * inspection.
 */
package com.example.bestphotoframe.foundation.storage

data class FrameStorageRecoveryInspection(
    val state: FrameStorageRecoveryState,
    val storageId: String? = null,
    val familyId: String? = null,
    val mediaCount: Int = 0,
    val originCount: Int = 0,
    val albumCount: Int = 0,
    val metadataCount: Int = 0,
    val membershipCount: Int = 0,
    val catalogGeneration: Long = 0L,
    val contentResetGeneration: Long = 0L,
    val reason: String? = null
) {
    /**
     * True when any one of the five counts is positive.
     */
    fun hasRecoverableContent(): Boolean {
        return mediaCount > 0 || originCount > 0 || albumCount > 0 || metadataCount > 0 || membershipCount > 0
    }
}
