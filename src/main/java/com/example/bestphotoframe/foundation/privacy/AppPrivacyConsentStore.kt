/*
 * Stores in private shared preferences whether the user accepted the privacy policy, and for which
 * policy version.
 */
package com.example.bestphotoframe.foundation.privacy

import android.content.Context

class AppPrivacyConsentStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both conditions must hold. For example, a stored agreement at version 2 reads as false while
     * CURRENT_POLICY_VERSION is 3, so raising the constant asks for consent again.
     */
    fun isAgreed(): Boolean =
        preferences.getBoolean(KEY_AGREED, false) &&
            preferences.getInt(KEY_POLICY_VERSION, 0) >= CURRENT_POLICY_VERSION

    /**
     * apply saves asynchronously.
     */
    fun agree() {
        preferences.edit()
            .putBoolean(KEY_AGREED, true)
            .putInt(KEY_POLICY_VERSION, CURRENT_POLICY_VERSION)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "bpf_app_privacy_consent"
        private const val KEY_AGREED = "agreed"
        private const val KEY_POLICY_VERSION = "policy_version"
        private const val CURRENT_POLICY_VERSION = 3
    }
}
