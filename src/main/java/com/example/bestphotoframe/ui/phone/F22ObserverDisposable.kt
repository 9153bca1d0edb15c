package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class F22ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Detaches the observer when the effect is disposed, so it stops receiving lifecycle events.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
