/*
 * Delegates straight to clearRole on the given repository, doing nothing else.
 */
package com.example.bestphotoframe.ui

import com.example.bestphotoframe.data.AppSettingsRepository

suspend fun clearRoleSecond(settings: AppSettingsRepository) {
    settings.clearRole()
}
