/*
 * Holds legacy and Room row counts with caller-supplied parity flags. passed is true only when
 * both flags are true, and the counts play no part in it.
 */
package com.example.bestphotoframe.foundation.database

data class LegacyRoomShadowMigrationReport(
        val legacyFrameInboxCount: Int,
        val roomFrameInboxCount: Int,
        val frameInboxParity: Boolean,
        val legacyTransferHistoryCount: Int,
        val roomTransferHistoryCount: Int,
        val transferHistoryParity: Boolean,
) {
    val passed: Boolean = frameInboxParity && transferHistoryParity
}
