package com.example.bestphotoframe.ui.frame

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class FrameSystemGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // Closing the gallery finishes this activity, so control goes back to whichever
                // screen launched it.
                SystemGalleryRoot(onClose = { finish() })
            }
        }
    }
}
