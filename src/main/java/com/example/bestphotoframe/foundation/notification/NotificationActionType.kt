package com.example.bestphotoframe.foundation.notification

/**
 * The action a notification offers; NONE is AppNotification's default and means no action.
 */
enum class NotificationActionType {
    NONE,
    OPEN_CLOUD_STORAGE,
    OPEN_SUBSCRIPTION,
    OPEN_DEVICE,
    OPEN_UPDATE,
    OPEN_SECURITY
}
