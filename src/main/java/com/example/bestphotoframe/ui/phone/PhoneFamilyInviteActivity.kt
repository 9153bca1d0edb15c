package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository

class PhoneFamilyInviteActivity : ComponentActivity() {
    /**
     * Lazy so the repository is built on first use, after the activity has its application
     * context; it receives only the application context, never the activity.
     */
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Closing the screen finishes the whole activity.
                    PhoneFamilyInviteScreen(
                        familyRepository = familyRepository,
                        onClose = { finish() },
                    )
                }
            }
        }
    }
}
