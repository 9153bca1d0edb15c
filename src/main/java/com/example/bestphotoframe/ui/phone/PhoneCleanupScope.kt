/*
 * Enumerates three cleanup scope values, ALL, SAVED_TO_FRAME and PHONE_ONLY, with no behavior
 * attached.
 */
package com.example.bestphotoframe.ui.phone

enum class PhoneCleanupScope {
    ALL,
    SAVED_TO_FRAME,
    PHONE_ONLY
}
