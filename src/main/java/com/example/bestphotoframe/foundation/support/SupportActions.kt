package com.example.bestphotoframe.foundation.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.update.AppUpdateVersion

object SupportActions {
    private const val FEEDBACK_EMAIL = "feedback@bestphotoframe.example"

    /**
     * Opens the user's mail app on a feedback message; without a mail app nothing happens.
     */
    fun openFeedbackEmail(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
            .putExtra(
                Intent.EXTRA_SUBJECT,
                "${context.getString(R.string.bpf_v1_7d_send_feedback)} ${AppUpdateVersion.versionName(context)}"
            )
        runCatching { context.startActivity(intent) }
    }
}
