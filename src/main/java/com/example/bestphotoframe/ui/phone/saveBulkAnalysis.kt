package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

import kotlinx.coroutines.CoroutineScope

/**
 * Same check as reloadAnalysis: whether the analyzer confirms these fresh plans.
 */
private suspend fun CoroutineScope.saveBulkAnalysis(
    analyzer: F22SpaceAnalyzer,
    fresh: List<F22PhotoPlan>
): Boolean = analyzer.isConfirmed(fresh)
