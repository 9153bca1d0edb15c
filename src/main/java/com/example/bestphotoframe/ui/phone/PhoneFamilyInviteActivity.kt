/*
 * Creates an invite for the active family and shows it as a QR code and as text. The activity
 * hands a lazily built CloudFamilyRepository to a Compose screen, with finish as the close action.
 * The screen keeps the invite, a loading flag, a failure flag and a refresh counter in remembered
 * state. An effect keyed on the counter calls createFamilyInvite, so the Retry and New invite
 * buttons both request a fresh invite by bumping the counter. Only a successful call overwrites
 * the invite, so the previous code stays on screen while a new one loads or fails.
 */
package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.family.CloudFamilyInvite
import com.example.bestphotoframe.foundation.family.FamilyInviteQrCodec
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

class PhoneFamilyInviteActivity : ComponentActivity() {
    /**
     * Lazy, so the repository is built from applicationContext on first use inside setContent,
     * after the activity is attached.
     */
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PhoneFamilyInviteScreen(
                        familyRepository = familyRepository,
                        onClose = { finish() },
                    )
                }
            }
        }
    }
}

/**
 * Creates an invite for the active family and shows its QR code and 8-digit code; a new invite
 * replaces the shown one.
 */
@Composable
private fun PhoneFamilyInviteScreen(
    familyRepository: CloudFamilyRepository,
    onClose: () -> Unit,
) {
    // Never reset to null, so after a failed refresh the older invite is still rendered below the
    // error.
    var invite by remember { mutableStateOf<CloudFamilyInvite?>(null) }
    // Starts true so the spinner shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Only ever incremented; each new value cancels any running effect and starts a new request.
    var refreshKey by remember { mutableIntStateOf(0) }

    // With Unit-like stability this runs once on entry (key 0) and again after each increment,
    // resetting both flags before the call.
    LaunchedEffect(refreshKey) {
        loading = true
        failed = false
        // Any exception from the call becomes failed = true with no detail kept; the invite keeps
        // its previous value.
        runCatching { familyRepository.createFamilyInvite() }
            .onSuccess { invite = it }
            .onFailure { failed = true }
        // Cleared after both outcomes, which re-enables the New invite button.
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        TextButton(onClick = onClose) { Text(stringResource(R.string.bpf_c4c2_back)) }
        Text(
            stringResource(R.string.bpf_c4e_frame_invite_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(stringResource(R.string.bpf_c4e_frame_invite_body))
        if (loading) {
            CircularProgressIndicator()
        }
        // The Retry button needs no loading guard: failed is reset to false at the start of every
        // run, so this block is hidden while a request is in flight.
        if (failed) {
            Text(stringResource(R.string.bpf_c4e_frame_invite_error))
            Button(
                onClick = { refreshKey++ },
            ) { Text(stringResource(R.string.bpf_c4c2_retry)) }
        }
        invite?.let { current ->
            val qr = remember(current.code) {
                // An encoding failure yields null; the QR image is then skipped but the text code
                // below is still shown.
                runCatching {
                    // Encoded at 560 by 560 pixels and drawn scaled into a 240.dp box.
                    BarcodeEncoder().encodeBitmap(
                        FamilyInviteQrCodec.build(current.code),
                        BarcodeFormat.QR_CODE,
                        560,
                        560,
                    ).asImageBitmap()
                }.getOrNull()
            }
            qr?.let {
                Image(
                    bitmap = it,
                    contentDescription = stringResource(R.string.bpf_c4e_frame_invite_qr),
                    modifier = Modifier.size(240.dp),
                )
            }
            Text(current.code, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.bpf_c4e_frame_invite_expiry), style = MaterialTheme.typography.bodySmall)
            // Disabled while loading so repeated taps cannot stack several increments during one
            // request.
            OutlinedButton(
                onClick = { refreshKey++ },
                enabled = !loading,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.bpf_c4c2_new_invite)) }
        }
    }
}
