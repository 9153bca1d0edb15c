/*
 * Immutable value holding a user's id, email and optional display name.
 */
package com.example.bestphotoframe.foundation.cloud

data class CloudAuthUser(
    val id: String,
    val email: String,
    val displayName: String?,
)
