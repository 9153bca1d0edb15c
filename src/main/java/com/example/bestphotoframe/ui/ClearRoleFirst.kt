/*
 * Suspends until the given settings repository's clearRole call returns.
 */
package com.example.bestphotoframe.ui

import com.example.bestphotoframe.data.AppSettingsRepository

suspend fun clearRoleFirst(settings: AppSettingsRepository) {
    settings.clearRole()
}
