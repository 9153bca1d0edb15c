package com.example.bestphotoframe.foundation.notification

/**
 * A three-level notification severity, ordered from INFO to CRITICAL.
 */
enum class NotificationSeverity {
    INFO,
    IMPORTANT,
    CRITICAL
}
