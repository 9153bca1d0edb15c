/*
 * Gates entry on privacy consent. At creation the activity reads a stored consent flag. If the
 * flag is set, it forwards straight to the update activity; otherwise it shows a Compose screen
 * with two legal-text links and agree and decline buttons. Agreeing records consent, then
 * forwards; declining closes the task. The screen keeps the selected legal document in local
 * state: a non-null value shows a dialog, and dismissing the dialog clears it.
 */
package com.example.bestphotoframe.ui.privacy

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.remember

import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

class PrivacyConsentActivity : ComponentActivity() {
    /**
     * lateinit because applicationContext is only usable once onCreate runs, not at construction.
     */
    private lateinit var consentStore: AppPrivacyConsentStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consentStore = AppPrivacyConsentStore(applicationContext)
        // When consent already exists, return skips setContent, so no consent UI is built for an
        // activity that is already finishing.
        if (consentStore.isAgreed()) {
            enterProduct()
            return
        }

        setContent {
            MaterialTheme {
                // remember keyed on the activity keeps the same callback instances across
                // recompositions instead of allocating new lambdas each time.
                PrivacyConsentScreen(
                    onAgree = remember(this) {
                        {
                            // Consent is saved before navigating, so any later onCreate of this
                            // activity takes the early forward branch.
                            consentStore.agree()
                            enterProduct()
                        }
                    },
                    onDecline = remember(this) {
                        {
                            // Closes the activity and removes its task from recents, so declining
                            // leaves the whole task rather than just this screen.
                            finishAndRemoveTask()
                        }
                    },
                )
            }
        }
    }

    /**
     * Finishing after the start removes consent from the back stack, so Back on the next screen
     * does not return here.
     */
    private fun enterProduct() {
        startActivity(Intent(this, AppUpdateActivity::class.java))
        finish()
    }
}

@Composable
fun PrivacyConsentScreen(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    // null means no dialog is shown. Plain remember keeps the choice across recompositions but not
    // across a configuration change.
    var document by remember { mutableStateOf<LegalDocument?>(null) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_7c_privacy_welcome),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )

            Text(
                text = stringResource(R.string.bpf_v1_7c_privacy_summary),
                modifier = Modifier.padding(top = 20.dp, bottom = 14.dp),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )

            // Setting the state triggers recomposition, and the let block below then opens the
            // matching dialog.
            TextButton(
                onClick = { document = LegalDocument.PRIVACY },
            ) {
                Text(stringResource(R.string.bpf_v1_7c_privacy_policy_button))
            }

            TextButton(
                onClick = { document = LegalDocument.TERMS },
            ) {
                Text(stringResource(R.string.bpf_v1_7c_terms_button))
            }

            // The screen only forwards the click; storing consent and navigating happen in the
            // activity's callback.
            Button(
                onClick = onAgree,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
            ) {
                Text(stringResource(R.string.bpf_v1_7c_agree_button))
            }

            TextButton(onClick = onDecline) {
                Text(stringResource(R.string.bpf_v1_7c_decline_button))
            }
        }
    }

    // Example: tapping the terms button sets TERMS, so both conditions pick the terms title and
    // body. Dismissing sets null, and the dialog leaves composition.
    document?.let { selected ->
        LegalDocumentDialog(
            title = stringResource(
                if (selected == LegalDocument.PRIVACY) R.string.bpf_v1_7c_privacy_policy_title
                else R.string.bpf_v1_7c_terms_title
            ),
            body = stringResource(
                if (selected == LegalDocument.PRIVACY) R.string.bpf_v1_7c_privacy_policy_body
                else R.string.bpf_v1_7c_terms_body
            ),
            onDismiss = { document = null },
        )
    }
}

@Composable
private fun LegalDocumentDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit,
) {
    // A back press, an outside tap and the single Close button all call onDismiss, so the dialog
    // has no separate confirm path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.bpf_v1_7c_close))
            }
        },
        title = { Text(title) },
        text = {
            Text(
                text = body,
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
            )
        },
    )
}
