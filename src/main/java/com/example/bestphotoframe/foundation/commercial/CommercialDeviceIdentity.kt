/*
 * Holds the hashed device id and the Android ID's last four characters.
 */
package com.example.bestphotoframe.foundation.commercial

data class CommercialDeviceIdentity(
    val commercialDeviceId: String,
    val androidIdSuffix: String
)
