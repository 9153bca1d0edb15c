/*
 * Orders media by a cursor of date added, then kind rank, then id, and tests whether a cursor
 * falls in a discovery range with an exclusive lower bound and an inclusive upper bound.
 * latestCursor uses the same ordering as isAfter, so the tracker can compare its result against
 * stored cursors.
 */
package com.example.bestphotoframe.foundation.phone

object PhoneMediaScanPolicy {
    fun cursorOf(photo: RecentPhoto): PhotoScanCursor =
        PhotoScanCursor(photo.dateAddedEpochSeconds, photo.id, photo.mediaKind.ordinal)

    /**
     * Returns null for an empty list. The comparator order must stay the same as in isAfter.
     */
    fun latestCursor(photos: List<RecentPhoto>): PhotoScanCursor? =
        photos.maxWithOrNull(
            compareBy<RecentPhoto> { it.dateAddedEpochSeconds }
                .thenBy { it.mediaKind.ordinal }
                .thenBy { it.id },
        )?.let(::cursorOf)

    /**
     * Strict ordering, so equal cursors return false. Example: (100, 0, 7) is after (100, 0, 5) by
     * id, but (99, 1, 900) is not after (100, 0, 1).
     */
    fun isAfter(left: PhotoScanCursor, right: PhotoScanCursor): Boolean =
        left.dateAddedEpochSeconds > right.dateAddedEpochSeconds ||
            (
                left.dateAddedEpochSeconds == right.dateAddedEpochSeconds &&
                    (
                        left.mediaKindRank > right.mediaKindRank ||
                            (left.mediaKindRank == right.mediaKindRank && left.mediaId > right.mediaId)
                    )
            )

    fun contains(range: PhotoDiscoveryRange, photo: RecentPhoto): Boolean {
        return containsCursor(range, cursorOf(photo))
    }

    fun containsCursor(range: PhotoDiscoveryRange, cursor: PhotoScanCursor): Boolean {
        // A null lower bound means the range has no lower limit, as in an INITIAL_LIBRARY range
        // that covers everything up to its upper bound.
        val afterLower = range.lowerExclusive?.let { isAfter(cursor, it) } ?: true
        return afterLower && !isAfter(cursor, range.upperInclusive)
    }
}
