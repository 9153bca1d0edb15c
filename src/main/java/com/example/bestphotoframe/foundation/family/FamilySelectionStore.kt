/*
 * Stores the active family id in private app preferences. Writes use a synchronous commit and
 * throw IllegalStateException if the write fails, so callers know whether the selection was saved.
 */
package com.example.bestphotoframe.foundation.family

import android.content.Context
import android.content.SharedPreferences

class FamilySelectionStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until an id has been set, and again after clear.
     */
    fun getActiveFamilyId(): String? = preferences.getString(KEY_ACTIVE_FAMILY_ID, null)

    fun setActiveFamilyId(familyId: String) {
        // Surrounding whitespace is dropped, and a blank id throws IllegalArgumentException before
        // anything is written.
        val trimmed = familyId.trim()
        require(trimmed.isNotEmpty())
        val persisted = preferences.edit()
            .putString(KEY_ACTIVE_FAMILY_ID, trimmed)
            .commit()
        check(persisted) { "family_selection_persist_failed" }
    }

    fun clear() {
        val cleared = preferences.edit()
            .remove(KEY_ACTIVE_FAMILY_ID)
            .commit()
        check(cleared) { "family_selection_clear_failed" }
    }

    companion object {
        private const val PREFS_NAME = "bpf_family_selection"
        private const val KEY_ACTIVE_FAMILY_ID = "active_family_id"
    }
}
