package com.example.bestphotoframe.foundation.update

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * The installed app's version, read from PackageManager.
 */
object AppUpdateVersion {
    @Throws(PackageManager.NameNotFoundException::class)
    fun versionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    @Throws(PackageManager.NameNotFoundException::class)
    fun versionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
