/*
 * Two-value marker, NOT_SEEN or SEEN, carrying no data or behaviour of its own.
 */
package com.example.bestphotoframe.ui.phone

internal enum class PhoneTransferredCleanupView {
    NOT_SEEN,
    SEEN,
}
