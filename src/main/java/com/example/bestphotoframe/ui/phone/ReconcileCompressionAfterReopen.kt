package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22CompressionExecution

/**
 * Reconciles an interrupted compression batch after the app is reopened.
 */
private suspend fun reconcileCompressionAfterReopen(
    compressor: F22CompressionExecution
): F22CompressionExecution.State = compressor.reconcileAfterReopen()
