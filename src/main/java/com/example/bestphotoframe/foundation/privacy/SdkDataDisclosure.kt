/*
 * Holds one SDK's privacy disclosure: the data it collects, why, when it starts and where it
 * applies.
 */
package com.example.bestphotoframe.foundation.privacy

data class SdkDataDisclosure(
    val sdkName: String,
    val vendor: String,
    val purpose: String,
    val dataCategories: Set<String>,
    val initializationTiming: String,
    val userDisableSupported: Boolean,
    val scopes: Set<SdkReleaseScope>
)
