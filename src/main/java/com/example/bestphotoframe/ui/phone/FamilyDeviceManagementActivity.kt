package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository

class FamilyDeviceManagementActivity : ComponentActivity() {
    /**
     * Lazy, so it is built on first use; applicationContext keeps it from holding this Activity.
     */
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The close callback ends this Activity.
                    FamilyDeviceManagementScreen(familyRepository) { finish() }
                }
            }
        }
    }
}
