/*
 * Carries legacy and Room row counts plus a parity flag for each of the two stores.
 */
package com.example.bestphotoframe.foundation.database

data class RoomShadowParityReport(
    val legacyFrameInboxCount: Int,
    val roomFrameInboxCount: Int,
    val frameInboxParity: Boolean,
    val legacyTransferHistoryCount: Int,
    val roomTransferHistoryCount: Int,
    val transferHistoryParity: Boolean,
) {
    /**
     * Set once at construction from the two flags only, so differing counts never change it.
     */
    val passed: Boolean = frameInboxParity && transferHistoryParity
}
