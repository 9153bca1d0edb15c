package com.example.bestphotoframe.ui.privacy

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember

import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import com.example.bestphotoframe.ui.update.AppUpdateActivity

class PrivacyConsentActivity : ComponentActivity() {
    private lateinit var consentStore: AppPrivacyConsentStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consentStore = AppPrivacyConsentStore(applicationContext)
        // Already agreed, so go straight on. The return keeps setContent from running after
        // finish.
        if (consentStore.isAgreed()) {
            enterProduct()
            return
        }

        setContent {
            MaterialTheme {
                PrivacyConsentScreen(
                    onAgree = remember(this) {
                        {
                            // Stored first so the next launch takes the agreed path above.
                            consentStore.agree()
                            enterProduct()
                        }
                    },
                    onDecline = remember(this) {
                        {
                            // Ends the whole task, not just this screen.
                            finishAndRemoveTask()
                        }
                    },
                )
            }
        }
    }

    private fun enterProduct() {
        startActivity(Intent(this, AppUpdateActivity::class.java))
        // Finishing keeps Back from returning to the consent screen.
        finish()
    }
}
