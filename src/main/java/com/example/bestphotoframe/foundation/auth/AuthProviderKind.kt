package com.example.bestphotoframe.foundation.auth

/**
 * External identity providers; DistributionPolicy names which target bundles each.
 */
enum class AuthProviderKind {
    WECHAT,
    GOOGLE
}
