package com.example.bestphotoframe.ui.phone

import android.content.Context

import com.example.bestphotoframe.foundation.phone.F22OrganizeFinish

/**
 * Loads the most recent organize outcome. Returns null when it is unavailable
 * or loading fails.
 */
private suspend fun loadLastOrganizeOutcome(context: Context): F22OrganizeFinish.Outcome? =
    runCatching { F22OrganizeFinish(context).lastResult() }.getOrNull()
