package com.example.bestphotoframe.ui.frame

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository

internal class FrameFamilyStatusActivity : ComponentActivity() {
    /**
     * Lazy, so applicationContext is read only after the activity is attached. A plain initializer
     * would run before a context exists.
     */
    private val lifecycleRepository by lazy { FrameLifecycleRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Claim opens FrameClaimActivity on top without finishing this one, so leaving
                    // the claim screen returns here.
                    FrameFamilyStatusScreen(
                        lifecycleRepository = lifecycleRepository,
                        onBack = { finish() },
                        onClaim = {
                            startActivity(
                                Intent(
                                    this@FrameFamilyStatusActivity,
                                    FrameClaimActivity::class.java
                                )
                            )
                        }
                    )
                }
            }
        }
    }
}
