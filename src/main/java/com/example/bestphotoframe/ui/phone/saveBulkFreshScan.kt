package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.saveBulkFreshScan(
    restore: Boolean,
    analyzer: F22SpaceAnalyzer,
    captured: List<F22PhotoPlan>,
    choice: F22Choice
): List<F22PhotoPlan> {
    // When restore is true, choice is ignored and system suggestions are restored instead.
    if (restore) analyzer.restoreSystemSuggestions(captured)
    else analyzer.setGroupDecision(captured, choice)
    // The scan runs after the change, so it sees the updated decisions.
    return analyzer.scan()
}
