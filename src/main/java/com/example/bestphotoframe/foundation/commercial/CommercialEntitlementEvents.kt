/*
 * Process-wide counter that goes up by one on each bump. It signals entitlement changes to
 * collectors of generation.
 */
package com.example.bestphotoframe.foundation.commercial

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CommercialEntitlementEvents {
    private val mutableGeneration = MutableStateFlow(0)
    val generation: StateFlow<Int> = mutableGeneration

    fun bump() {
        mutableGeneration.value += 1
    }
}
