package com.example.bestphotoframe.foundation.auth

import com.example.bestphotoframe.foundation.cloud.CloudDeviceSummary

/**
 * A signed-in session with this phone's cloud device record; device is null when registering the
 * phone failed, and deviceRegistrationError then holds that failure's message.
 */
data class AuthBootstrapResult(
    val session: StoredAuthSession,
    val device: CloudDeviceSummary?,
    val deviceRegistrationError: String?
)
