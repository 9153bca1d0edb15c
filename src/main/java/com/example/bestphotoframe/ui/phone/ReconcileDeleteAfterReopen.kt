package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22DeleteExecution

/**
 * Reconciles an interrupted delete after the app is reopened.
 */
private suspend fun reconcileDeleteAfterReopen(executor: F22DeleteExecution): F22DeleteExecution.State =
    executor.reconcileAfterReopen()
