package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22SavingsEstimator

@Composable
internal fun LazyItemScope.ItemsDefaultItemContent(
    index: Int,
    items: List<F22PhotoPlan>,
    selectedKeys: MutableState<Set<String>>,
    selected: MutableState<F22PhotoPlan?>,
    simpleUi: Boolean
) {
    // The index must be valid for items, or this throws before anything is drawn.
    val plan = items[index]
    val color = f22ChoiceColor(plan.choice)
    val savedMb = F22SavingsEstimator.photoSaving(plan)
    // Whether this plan's photo is part of the current multi-selection
    val selectedBoolean = selectedKeys.value.contains(plan.photo.sourceKey)
    // Keyed on plan so the click lambda is rebuilt when this row shows a different plan.
    val onClick = remember(plan) { { selected.value = plan } }
    val modifier = Modifier.fillMaxWidth()
    // Tapping the card only sets selected; selectedKeys is not changed here.
    Card(modifier = modifier.clickable(onClick = onClick)) {
        PlanCardContent(simpleUi, plan, selectedBoolean, color, selectedKeys, savedMb)
    }
}
