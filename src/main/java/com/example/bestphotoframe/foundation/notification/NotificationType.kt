package com.example.bestphotoframe.foundation.notification

/**
 * The kinds of notification event, covering cloud storage quota and deletion, subscription
 * billing, backup, device membership and status, updates and security.
 */
enum class NotificationType {
    CLOUD_USAGE_WARNING,
    CLOUD_OVER_QUOTA,
    CLOUD_BACKUP_PAUSED,
    CLOUD_GRACE_PERIOD_WARNING,
    CLOUD_DELETION_WARNING,
    SUBSCRIPTION_EXPIRING,
    SUBSCRIPTION_PAYMENT_FAILED,
    BACKUP_FAILED,
    DEVICE_OFFLINE,
    DEVICE_ADDED,
    DEVICE_REMOVED,
    UPDATE_AVAILABLE,
    UPDATE_REQUIRED,
    SECURITY_NOTICE
}
