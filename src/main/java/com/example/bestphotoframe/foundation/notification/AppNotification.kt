/*
 * An immutable notification record whose text is given as resource keys plus parameter maps, with
 * an optional action and payload, and nullable read, acknowledgement and expiry times in epoch
 * milliseconds.
 */
package com.example.bestphotoframe.foundation.notification

data class AppNotification(
    val notificationId: String,
    val familyId: String?,
    val targetMemberId: String?,
    val targetDeviceId: String?,
    val type: NotificationType,
    val severity: NotificationSeverity,
    val titleKey: String,
    val messageKey: String,
    val messageParams: Map<String, String> = emptyMap(),
    val actionType: NotificationActionType = NotificationActionType.NONE,
    val actionPayload: Map<String, String> = emptyMap(),
    val createdAtEpochMillis: Long,
    val readAtEpochMillis: Long? = null,
    val acknowledgedAtEpochMillis: Long? = null,
    val expiresAtEpochMillis: Long? = null
)
