package com.example.bestphotoframe.foundation.support

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.update.AppUpdateVersion

object SupportActions {
    // The address the account screen shows.
    private const val FEEDBACK_EMAIL = "feedback@mail.example"

    /**
     * Opens the user's mail app on a feedback message carrying the app version and the device;
     * without a mail app the address is copied to the clipboard instead.
     */
    fun openFeedbackEmail(context: Context) {
        val version = AppUpdateVersion.versionName(context)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(FEEDBACK_EMAIL))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.bpf_v1_7d_feedback_subject, version))
            .putExtra(
                Intent.EXTRA_TEXT,
                context.getString(R.string.bpf_v1_7d_feedback_body_template, version, "${Build.MANUFACTURER} ${Build.MODEL}", Build.VERSION.RELEASE),
            )
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.bpf_v1_7d_feedback_email_label), FEEDBACK_EMAIL))
            Toast.makeText(context, R.string.bpf_v1_7d_feedback_email_copied, Toast.LENGTH_SHORT).show()
        }
    }
}
