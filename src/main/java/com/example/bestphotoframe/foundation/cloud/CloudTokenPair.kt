/*
 * Holds access and refresh tokens, their type and lifetime in seconds, bundled with a
 * CloudAuthUser.
 */
package com.example.bestphotoframe.foundation.cloud

data class CloudTokenPair(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String,
    val expiresInSeconds: Int,
    val user: CloudAuthUser,
)
