package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState

import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveDecision(
    analyzer: F22SpaceAnalyzer,
    item: F22PhotoPlan,
    choice: F22Choice,
    plans: MutableState<List<F22PhotoPlan>>,
    confirmed: MutableState<Boolean>,
    selected: MutableState<F22PhotoPlan?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // Persisted on IO first; if this throws, the plan list and selection stay unchanged.
        withContext(Dispatchers.IO) { analyzer.setDecision(item, choice) }
        // Every plan sharing the item's sourceKey receives the choice, not only this instance.
        plans.value = plans.value.map { plan ->
            if (plan.photo.sourceKey == item.photo.sourceKey) {
                plan.copy(choice = choice, reason = "用户已选择")
            } else {
                plan
            }
        }
        confirmed.value = false
        selected.value = null
        error.value = null
    } catch (exception: Exception) {
        error.value = exception.message ?: "保存失败"
    } finally {
        // Cleared on success and failure alike.
        saving.value = false
    }
}
