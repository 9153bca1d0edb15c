/*
 * Pairs an AuthProviderKind and provider subject string with an optional verified email, which
 * defaults to null.
 */
package com.example.bestphotoframe.foundation.auth

data class ExternalAuthIdentity(
    val provider: AuthProviderKind,
    val providerSubject: String,
    val verifiedEmail: String? = null
)
