/*
 * Picks the AdProvider for the configured kind; NONE gives a provider whose every load fails.
 */
package com.example.bestphotoframe.foundation.ad

class AdController(
    private val config: AdRuntimeConfig,
) {
    fun createProvider(): AdProvider {
        return when (config.provider) {
            AdProviderKind.NONE -> NoAdProvider()
            AdProviderKind.UNI_AD -> UniAdProvider(config)
        }
    }
}
