/*
 * Android screen that lists the families from CloudFamilyRepository and lets the user pick one,
 * create one by name, or go to joining one. The activity hosts FamilyChooserScreen in a Material
 * theme and hands it navigation callbacks. Picking or creating a family opens
 * PhoneFamilyHomeActivity and closes this activity, while joining starts PhoneJoinFamilyActivity
 * on top of it. The composable keeps the list, active id, loading and busy flags in remembered
 * state, and a LaunchedEffect keyed on refreshKey loads the list. A lifecycle observer bumps that
 * key when the screen starts again after being stopped, and one shared busy flag lets only one
 * repository write run at a time.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.family.CloudFamilySummary

import kotlinx.coroutines.launch

class PhoneFamilyChooserActivity : ComponentActivity() {
    /**
     * Built on first access inside setContent, after the activity has its context, and then reused
     * by every recomposition.
     */
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onOpenFamily finishes this activity after starting the home screen, so Back
                    // from home does not land here; onJoinFamily leaves this activity on the stack
                    // so it can reload when the user returns.
                    FamilyChooserScreen(
                        repository = familyRepository,
                        onBack = { finish() },
                        onOpenFamily = {
                            startActivity(Intent(this, PhoneFamilyHomeActivity::class.java))
                            finish()
                        },
                        onJoinFamily = { startActivity(Intent(this, PhoneJoinFamilyActivity::class.java)) },
                    )
                }
            }
        }
    }
}

@Composable
private fun FamilyChooserScreen(
    repository: CloudFamilyRepository,
    onBack: () -> Unit,
    onOpenFamily: () -> Unit,
    onJoinFamily: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var families by remember { mutableStateOf(emptyList<CloudFamilySummary>()) }
    // Read once at first composition so the current-family marker can show before the list loads;
    // it is read again after each successful load.
    var activeFamilyId by remember { mutableStateOf(repository.activeFamilyId()) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var familyName by remember { mutableStateOf("") }
    // Key of the effect that loads the family list.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Set only by a failed load and cleared when the next load starts; it shows the retry button.
    var loadError by remember { mutableStateOf(false) }

    // Reloads when the screen comes back after being stopped, e.g. after the join screen.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // addObserver replays ON_START for a lifecycle that is already started, so a START only
        // counts after a real STOP. This keeps the first composition from loading twice.
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopped = true
            if (event == Lifecycle.Event.ON_START && stopped) {
                stopped = false
                refreshKey++
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs on first composition and again each time refreshKey changes; a change while a load is
    // running cancels that load and starts a new one.
    LaunchedEffect(refreshKey) {
        loading = true
        loadError = false
        // On failure, families keeps its previous value, so cards from an earlier load stay
        // visible beside the retry button.
        runCatching { repository.listFamilies() }
            .onSuccess {
                families = it
                activeFamilyId = repository.activeFamilyId()
            }
            .onFailure { loadError = true }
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
        TextButton(
            onClick = onBack,
            content = { Text(stringResource(R.string.bpf_c4e_back)) },
        )
        Text(stringResource(R.string.bpf_c4e_family_manage_title), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

        if (loading) {
            CircularProgressIndicator()
        }
        if (loadError) {
            // Disabled while a load is running so a retry cannot restart the effect mid-load.
            TextButton(onClick = { refreshKey++ }, enabled = !loading) {
                Text(stringResource(R.string.bpf_c4e_family_load_error))
            }
        }

        families.forEach { family ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(family.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // Compares against activeFamilyId, which changes both after a load and after a
                    // successful select.
                    if (family.id == activeFamilyId) {
                        Text(stringResource(R.string.bpf_c4e_current_family), style = MaterialTheme.typography.bodySmall)
                    }
                    Button(
                        onClick = {
                            if (busy) return@Button
                            busy = true
                            scope.launch {
                                // The family is marked active only if the call succeeds. On
                                // failure, busy is cleared and the screen stays as it was, with no
                                // message.
                                runCatching { repository.selectFamilyAndBindCurrentPhone(family) }
                                    .onSuccess {
                                        activeFamilyId = family.id
                                        onOpenFamily()
                                    }
                                // Reached after onOpenFamily has already called finish, and also
                                // after a failure, so the buttons become usable again.
                                busy = false
                            }
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (family.id == activeFamilyId) stringResource(R.string.bpf_c4e_open_family) else stringResource(R.string.bpf_c4e_use_family))
                    }
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.bpf_c4e_create_family), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The field is disabled while busy so the name cannot change during a create call.
                OutlinedTextField(
                    value = familyName,
                    onValueChange = { familyName = it },
                    label = { Text(stringResource(R.string.bpf_c4e_family_name)) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The handler repeats the enabled check on the trimmed name, so a name of only
                // spaces such as "  " is rejected both ways. The busy check also blocks a second
                // tap made before recomposition disables the button.
                Button(
                    onClick = {
                        if (busy || familyName.trim().isEmpty()) return@Button
                        busy = true
                        scope.launch {
                            // On failure only busy is reset; the typed name stays in the field so
                            // the user can try again.
                            runCatching { repository.createFamilyAndSelect(familyName) }
                                .onSuccess { onOpenFamily() }
                            busy = false
                        }
                    },
                    enabled = !busy && familyName.trim().isNotEmpty(),
                    content = { Text(stringResource(R.string.bpf_c4e_create_and_use)) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Opens the join screen without finishing this one. Coming back gives ON_STOP then
        // ON_START, which bumps refreshKey and reloads the list.
        OutlinedButton(
            onClick = onJoinFamily,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.bpf_c4e_join_existing)) },
        )
    }
}
