/*
 * Holds fixed ad provider settings, and hasProductionPlacement is true only when both the app ID
 * and the interstitial code ID are non-blank.
 */
package com.example.bestphotoframe.foundation.commercial

object PangleCommercialConfig {
    const val SDK_VERSION_TARGET = "native-uni-ad"
    const val PROVIDER_NAME = "uni-ad"
    const val APP_ID = ""
    const val INTERSTITIAL_CODE_ID = ""
    const val MOCK_FULLSCREEN_SECONDS = 6

    fun hasProductionPlacement(): Boolean = APP_ID.isNotBlank() && INTERSTITIAL_CODE_ID.isNotBlank()
}
