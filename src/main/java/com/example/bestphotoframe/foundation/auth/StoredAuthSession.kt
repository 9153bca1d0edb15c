/*
 * Groups an access token, refresh token and token type with the access expiry in epoch
 * milliseconds and the CloudAuthUser.
 */
package com.example.bestphotoframe.foundation.auth

import com.example.bestphotoframe.foundation.cloud.CloudAuthUser

data class StoredAuthSession(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val accessExpiresAtEpochMillis: Long,
    val user: CloudAuthUser
)
