package com.example.bestphotoframe.foundation.role

import android.content.Context

/**
 * The role this device plays; null until one is chosen. An unknown stored name reads as null.
 */
class ProductRoleStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var role: ProductRole?
        get() = preferences.getString(KEY_ROLE, null)
            ?.let { name -> ProductRole.entries.firstOrNull { it.name == name } }
        set(value) {
            // A null name removes the key.
            check(preferences.edit().putString(KEY_ROLE, value?.name).commit()) { "product_role_persist_failed" }
        }

    companion object {
        private const val PREFS_NAME = "bpf_product_role"
        private const val KEY_ROLE = "role"
    }
}
