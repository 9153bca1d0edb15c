package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository

class PhoneAccountActivity : ComponentActivity() {
    /**
     * Lazy so that applicationContext is read only after the activity is attached. Reading it
     * while the activity is being constructed would fail.
     */
    private val repository by lazy { CloudAuthRepository(applicationContext) }
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch without this extra defaults to false, so it does not return to the frame after
        // auth.
        val returnToFrameAfterAuth = intent.getBooleanExtra(EXTRA_RETURN_TO_FRAME_AFTER_AUTH, false)
        setContent {
            MaterialTheme {
                Scaffold(
                    bottomBar = {
                        PhoneBottomNavigation(PhonePrimaryTab.MINE) { tab ->
                            openPhonePrimaryTab(tab)
                        }
                    }
                ) { innerPadding ->
                    Surface(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        PhoneAccountScreen(
                            repository = repository,
                            familyRepository = familyRepository,
                            returnToFrameAfterAuth = returnToFrameAfterAuth,
                            onOpenInviteQr = {
                                openPhonePrimaryTab(PhonePrimaryTab.FAMILY)
                            },
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Private, so callers go through intent() and the key and Boolean type stay consistent.
         */
        private const val EXTRA_RETURN_TO_FRAME_AFTER_AUTH = "return_to_frame_after_auth"

        fun intent(context: Context, returnToFrameAfterAuth: Boolean): Intent {
            return Intent(context, PhoneAccountActivity::class.java)
                .putExtra(EXTRA_RETURN_TO_FRAME_AFTER_AUTH, returnToFrameAfterAuth)
        }
    }
}
