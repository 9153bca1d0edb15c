/*
 * A scan range with an optional exclusive lower cursor and a required inclusive upper cursor.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoDiscoveryRange(
    val kind: PhotoDiscoveryKind,
    val lowerExclusive: PhotoScanCursor?,
    val upperInclusive: PhotoScanCursor,
)
