/*
 * Enumerates cloud storage states, from disabled and active through grace and pending deletion.
 */
package com.example.bestphotoframe.foundation.commercial

enum class CloudStorageState {
    DISABLED,
    ACTIVE,
    OVER_QUOTA_READ_ONLY,
    BACKUP_PAUSED,
    GRACE_PERIOD,
    EXPIRED,
    DELETION_PENDING,
}
