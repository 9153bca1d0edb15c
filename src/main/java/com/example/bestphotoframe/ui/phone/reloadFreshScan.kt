package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the analyzer's latest scan of photo plans, suspending until done.
 */
private suspend fun CoroutineScope.reloadFreshScan(
    analyzer: F22SpaceAnalyzer
): List<F22PhotoPlan> = analyzer.scan()
