/*
 * Common interface for ad providers; load returns nothing, so outcomes reach the caller only
 * through AdProviderCallbacks.
 */
package com.example.bestphotoframe.foundation.ad

import android.app.Activity
import android.view.ViewGroup

interface AdProvider {
    fun load(
        activity: Activity,
        container: ViewGroup,
        callbacks: AdProviderCallbacks,
    )

    fun destroy()
}
