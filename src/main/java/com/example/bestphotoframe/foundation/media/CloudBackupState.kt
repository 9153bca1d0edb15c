/*
 * Stages of a file's cloud backup; MediaFile starts at NONE.
 */
package com.example.bestphotoframe.foundation.media

enum class CloudBackupState {
    NONE,
    QUEUED,
    UPLOADING,
    BACKED_UP,
    FAILED,
}
