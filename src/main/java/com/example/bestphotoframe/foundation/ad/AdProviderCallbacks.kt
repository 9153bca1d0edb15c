/*
 * Bundles the listeners a provider invokes; onFailed carries a short reason string.
 */
package com.example.bestphotoframe.foundation.ad

data class AdProviderCallbacks(
    val onDisplayed: () -> Unit,
    val onClosed: () -> Unit,
    val onFailed: (String) -> Unit,
)
