package com.example.bestphotoframe

import android.app.Application

import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase

/**
 * Application subclass; onCreate runs once per process before any activity is created.
 */
class BestPhotoFrameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Open the database once at startup so it is created and ready before first use.
        BestPhotoFrameDatabase.get(applicationContext).openHelper.writableDatabase
    }
}
