package com.example.bestphotoframe.foundation.role

/**
 * Stored by name in ProductRoleStore.
 */
enum class ProductRole {
    PHONE,
    FRAME,
}
