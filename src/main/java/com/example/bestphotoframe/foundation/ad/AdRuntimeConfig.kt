/*
 * Immutable ad settings snapshot, produced fresh by each AdRuntimeConfigStore.snapshot call.
 */
package com.example.bestphotoframe.foundation.ad

data class AdRuntimeConfig(
    val provider: AdProviderKind,
    val dcloudAppId: String,
    val dcloudUnionId: String,
    val placementId: String,
    val displayMillis: Long,
    val loadTimeoutMillis: Long,
) {
    /**
     * True only for a real provider with all ids non-blank and a union id not starting with "__";
     * NONE always yields false.
     */
    val isConfigured: Boolean
        get() = provider != AdProviderKind.NONE &&
            dcloudAppId.isNotBlank() &&
            dcloudUnionId.isNotBlank() &&
            !dcloudUnionId.startsWith("__") &&
            placementId.isNotBlank()
}
