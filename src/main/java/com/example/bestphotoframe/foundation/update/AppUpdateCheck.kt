/*
 * Derives update flags by comparing the installed version code with a release.
 */
package com.example.bestphotoframe.foundation.update

data class AppUpdateCheck(
    val currentVersionCode: Long,
    val currentVersionName: String,
    val release: AppUpdateRelease,
) {
    val updateAvailable: Boolean
        get() = release.versionCode > currentVersionCode

    /**
     * Example: installed 5, release 8 and minimum 6 make both flags true.
     */
    val updateRequired: Boolean
        get() = currentVersionCode < release.minimumSupportedVersionCode
}
