/*
 * Condition of one stored copy of a file at its location.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaCopyState {
    MISSING,
    PRESENT,
    VERIFYING,
    FAILED,
    DELETION_PENDING,
}
