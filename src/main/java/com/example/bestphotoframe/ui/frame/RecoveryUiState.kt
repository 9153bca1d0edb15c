/*
 * Enumerates eight recovery UI states, covering permission, trial, family authentication,
 * restoring and error cases.
 */
package com.example.bestphotoframe.ui.frame

internal enum class RecoveryUiState {
    CHECKING,
    PERMISSION_REQUIRED,
    TRIAL_READY,
    FAMILY_AUTH_REQUIRED,
    FAMILY_READY,
    INVALID,
    RESTORING,
    ERROR
}
