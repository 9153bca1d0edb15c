/*
 * A scan position; mediaKindRank defaults to 0, the same value the session store reads back when
 * its key is missing.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoScanCursor(
    val dateAddedEpochSeconds: Long,
    val mediaId: Long,
    val mediaKindRank: Int = 0,
)
