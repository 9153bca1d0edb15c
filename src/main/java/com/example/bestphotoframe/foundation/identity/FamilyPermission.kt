/*
 * Lists the values a family membership's permission set can hold.
 */
package com.example.bestphotoframe.foundation.identity

enum class FamilyPermission {
    ADD_MEDIA,
    MANAGE_MEDIA,
    MANAGE_REMINDERS,
    VIEW_REMOTE_CAMERA,
    MANAGE_DEVICES,
    MANAGE_MEMBERS
}
