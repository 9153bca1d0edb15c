package com.example.bestphotoframe.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Draws every window of the process (activity, then dialogs) into target/screens/<name>.png. */
fun saveScreenPng(name: String) {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = (global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>).filter { it.isShown }
    val base = views.first()
    val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    views.forEach { view ->
        val at = IntArray(2).also(view::getLocationOnScreen)
        canvas.save()
        // A dialog window smaller than the screen is centred, as the device shows it.
        val left = if (at[0] == 0 && view.width < base.width) (base.width - view.width) / 2 else at[0]
        val top = if (at[1] == 0 && view.height < base.height) (base.height - view.height) / 2 else at[1]
        canvas.translate(left.toFloat(), top.toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    val file = File("target/screens/$name.png")
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Starts a plain ComponentActivity showing content, for pieces whose screen is not in the build
 * yet. Robolectric resolves only declared activities, so it is declared to the package manager.
 */
fun launchComposeHost(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val component = ComponentName(app, ComponentActivity::class.java)
    shadowOf(app.packageManager).addOrUpdateActivity(
        ActivityInfo().apply {
            name = component.className
            packageName = app.packageName
            applicationInfo = app.applicationInfo
        },
    )
    return ActivityScenario.launch<ComponentActivity>(Intent().setComponent(component))
        .onActivity { activity -> activity.setContent { content() } }
}
