/*
 * Pairs an authentication provider kind with the token that provider issued.
 */
package com.example.bestphotoframe.foundation.auth

data class ExternalAuthCredential(
    val provider: AuthProviderKind,
    val providerToken: String
)
