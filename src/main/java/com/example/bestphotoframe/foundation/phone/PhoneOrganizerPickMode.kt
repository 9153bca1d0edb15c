/*
 * Legacy modes deciding whether a batch's picked photos are deleted or kept.
 */
package com.example.bestphotoframe.foundation.phone

enum class PhoneOrganizerPickMode {
    DELETE_SELECTED,
    KEEP_SELECTED,
}
