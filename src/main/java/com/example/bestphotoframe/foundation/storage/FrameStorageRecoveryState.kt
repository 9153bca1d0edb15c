/*
 * Classifies recovery data: absent, valid trial, valid family, or invalid.
 */
package com.example.bestphotoframe.foundation.storage

enum class FrameStorageRecoveryState {
    NONE, VALID_TRIAL, VALID_FAMILY, INVALID
}
