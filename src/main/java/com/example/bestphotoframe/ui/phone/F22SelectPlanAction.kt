package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

private class F22SelectPlanAction(
    private val item: F22PhotoPlan,
    private val selected: MutableState<F22PhotoPlan?>
) : () -> Unit {
    /**
     * Only ever sets this plan as the selection and never clears it.
     */
    override fun invoke() {
        selected.value = item
    }
}
