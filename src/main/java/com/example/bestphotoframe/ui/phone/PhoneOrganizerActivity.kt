/*
 * Opens the organizer screen with a starting cleanup scope passed in the launch intent. newIntent
 * stores the scope's enum name under a private extra key. onCreate reads that name back and falls
 * back to ALL when it is missing or not recognized.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class PhoneOrganizerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // valueOf throws on a name with no matching constant, and runCatching maps that to ALL; an
        // extra of "foo" therefore opens with ALL.
        val scope = runCatching {
            PhoneCleanupScope.valueOf(intent.getStringExtra(EXTRA_SCOPE) ?: PhoneCleanupScope.ALL.name)
        }.getOrDefault(PhoneCleanupScope.ALL)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PhoneOrganizerScreen(
                        initialScope = scope,
                        onBack = { finish() }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Kept private, so callers outside this class set the scope only through newIntent.
         */
        private const val EXTRA_SCOPE = "bpf_cleanup_scope"

        fun newIntent(context: Context, initialScope: PhoneCleanupScope = PhoneCleanupScope.ALL): Intent =
            Intent(context, PhoneOrganizerActivity::class.java)
                .putExtra(EXTRA_SCOPE, initialScope.name)
    }
}
