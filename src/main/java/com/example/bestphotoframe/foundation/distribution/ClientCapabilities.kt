/*
 * Feature flags for a client; by default only LAN transfer is enabled.
 */
package com.example.bestphotoframe.foundation.distribution

data class ClientCapabilities(
    val lanTransfer: Boolean = true,
    val familyCloud: Boolean = false,
    val remoteConfig: Boolean = false,
    val cloudBackup: Boolean = false,
    val remoteCamera: Boolean = false
)
