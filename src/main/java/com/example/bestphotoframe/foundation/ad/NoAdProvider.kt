/*
 * Provider for NONE: load calls onFailed with "ad_provider_disabled" before returning, and destroy
 * has nothing to release.
 */
package com.example.bestphotoframe.foundation.ad

import android.app.Activity
import android.view.ViewGroup

class NoAdProvider : AdProvider {
    override fun load(
        activity: Activity,
        container: ViewGroup,
        callbacks: AdProviderCallbacks,
    ) {
        callbacks.onFailed("ad_provider_disabled")
    }

    override fun destroy() = Unit
}
