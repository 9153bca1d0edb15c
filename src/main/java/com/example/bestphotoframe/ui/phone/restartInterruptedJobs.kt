package com.example.bestphotoframe.ui.phone

import android.content.Context

import com.example.bestphotoframe.foundation.phone.F22OrganizeRestart

import kotlinx.coroutines.CoroutineScope

/**
 * Builds a new F22OrganizeRestart each call and returns its restart report.
 */
private suspend fun CoroutineScope.restartInterruptedJobs(
    context: Context
): F22OrganizeRestart.Report = F22OrganizeRestart(context).restartFromCurrentJobs()
