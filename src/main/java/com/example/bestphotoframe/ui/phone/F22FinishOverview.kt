package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.F22OrganizeFinish

private class F22FinishOverview(
    private val context: Context,
    private val hasExecution: Boolean
) {
    fun run() {
        val finish = F22OrganizeFinish(context)
        // Completion finishing runs only when there was an execution, and always before
        // acknowledgement.
        if (hasExecution) finish.finishAfterCompletion()
        finish.acknowledgeLast()
    }
}
