package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22CompressionExecution
import com.example.bestphotoframe.foundation.phone.F22DeleteExecution

private class F22StatesLoader(
    private val executor: F22DeleteExecution,
    private val compressor: F22CompressionExecution
) {
    /**
     * Delete state loads before compression state, and the pair keeps that order.
     */
    fun load(): Pair<F22DeleteExecution.State, F22CompressionExecution.State> =
        executor.load() to compressor.load()
}
