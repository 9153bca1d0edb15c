/*
 * Runs the phone screen for joining a family, either by typing an eight-digit code or by scanning
 * a QR invite. Both paths end in the local join function, which checks the digits, marks the
 * screen busy and calls the repository in a coroutine. The composable keeps three pieces of state:
 * code, busy and message. Every control reads that shared state. On success the activity opens the
 * family home screen and closes itself.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.family.FamilyInviteQrCodec
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

class PhoneJoinFamilyActivity : ComponentActivity() {

    /**
     * Built lazily on first access, which happens during composition in setContent, and given the
     * application context rather than the activity.
     */
    private val familyRepository by lazy {
        CloudFamilyRepository(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onJoined finishes after starting the home activity, so pressing back from
                    // the home screen does not land on this join screen again.
                    PhoneJoinFamilyScreen(
                        familyRepository = familyRepository,
                        onBack = { finish() },
                        onJoined = {
                            startActivity(Intent(this, PhoneFamilyHomeActivity::class.java))
                            finish()
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun PhoneJoinFamilyScreen(familyRepository: CloudFamilyRepository, onBack: () -> Unit, onJoined: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds a string resource id rather than text, resolved with stringResource when drawn; null
    // hides the message line.
    var message by remember { mutableStateOf<Int?>(null) }

    // Keeps only the digits of the input; a valid family code has exactly 8 of them.
    fun join(input: String = code) {
        val normalized = input.filter(Char::isDigit)
        // Validation runs before the busy check, so bad input still shows an error while a join is
        // in flight; e.g. "1234-5678" normalizes to "12345678" and passes, "1234567" fails.
        if (normalized.length != 8) {
            message = R.string.bpf_c4c2_invalid_code
            return
        }
        // Drops repeat calls while a join is running, since the scan result callback can call join
        // even though the buttons are disabled.
        if (busy) return
        code = normalized
        busy = true
        message = null
        // The scope belongs to this composition, so leaving the screen cancels a pending join.
        scope.launch {
            // Any exception thrown by the repository call is turned into the generic join error
            // message.
            runCatching { familyRepository.joinFamilyByCode(normalized) }
                .onSuccess {
                    message = R.string.bpf_c4c2_join_success
                    onJoined()
                }
                .onFailure { message = R.string.bpf_c4c2_join_error }
            // Cleared after either outcome, which re-enables the scan button, field and join
            // button.
            busy = false
        }
    }

    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda below.
    val scanPrompt = stringResource(R.string.bpf_c4c2_scan_prompt)
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val scanned = result.contents?.takeIf(String::isNotBlank) ?: return@rememberLauncherForActivityResult
        val scannedCode = FamilyInviteQrCodec.parse(scanned)
        if (scannedCode == null) {
            message = R.string.bpf_c4c2_invalid_qr
        } else {
            // Shown in the field before joining, so a decoded code that fails the eight-digit
            // check stays visible next to the error.
            code = scannedCode
            join(scannedCode)
        }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TextButton(onBack, content = joinBackButtonContent)
        Text(stringResource(R.string.bpf_c4c2_join_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.bpf_c4c2_join_body))
            Button(onClick = { scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt(scanPrompt).setBeepEnabled(false).setOrientationLocked(true)) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.bpf_c4c2_scan)) }
            // Strips non-digits and caps the length at 8 while typing; pasting "12 34 56 78 9"
            // leaves "12345678".
            OutlinedTextField(value = code, onValueChange = { code = it.filter(Char::isDigit).take(8) }, enabled = !busy, modifier = Modifier.fillMaxWidth(), label = joinCodeLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            // Enabled only at exactly eight digits, so typed input reaching join normally passes
            // the length check.
            OutlinedButton(onClick = { join() }, enabled = !busy && code.length == 8, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.bpf_c4c2_join)) }
            if (busy) CircularProgressIndicator()
            message?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
        } }
    }
}
