package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

import kotlinx.coroutines.CoroutineScope

/**
 * Reports whether the analyzer considers the freshly scanned plans confirmed.
 */
private suspend fun CoroutineScope.reloadAnalysis(
    analyzer: F22SpaceAnalyzer,
    fresh: List<F22PhotoPlan>
): Boolean = analyzer.isConfirmed(fresh)
