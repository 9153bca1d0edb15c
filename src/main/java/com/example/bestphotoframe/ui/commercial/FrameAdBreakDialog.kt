/*
 * Shows a full-screen ad break and calls onFinished when it is over, or at once when no ad can be
 * shown. FrameAdBreakDialog first checks privacy consent, a host Activity and a configured runtime
 * ad config; if any check fails, it schedules onFinished and composes no dialog. Otherwise
 * RealFeedAdDialog waits for its AndroidView to create a FrameLayout, then has the AdController
 * create a provider and load the ad into that container. A state-keyed effect enforces a load
 * timeout and then a display countdown. Provider callbacks, back press and both timers all end
 * through finishOnce.
 */
package com.example.bestphotoframe.ui.commercial

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.util.Log
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.ad.AdController
import com.example.bestphotoframe.foundation.ad.AdProvider
import com.example.bestphotoframe.foundation.ad.AdProviderCallbacks
import com.example.bestphotoframe.foundation.ad.AdRuntimeConfigStore
import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import kotlinx.coroutines.delay

@Composable
fun FrameAdBreakDialog(
    onFinished: () -> Unit,
    onPurchaseAdFree: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Remembered per context; stays null when no Activity is found in the wrapper chain, which
    // sends the dialog down the skip path.
    val activity = remember(context) { context.findActivity() }
    val privacyStore = remember(appContext) { AppPrivacyConsentStore(appContext) }
    // The config is read once per application context, so changes made while the dialog is shown
    // are not seen here.
    val runtimeConfig = remember(appContext) {
        AdRuntimeConfigStore(appContext).snapshot()
    }

    // Keyed on Unit, so this diagnostic line is logged once on entry, not on every recomposition.
    LaunchedEffect(Unit) {
        Log.i(
            "BPF-AdDiag",
            "ad_dialog_enter privacyAgreed=${privacyStore.isAgreed()} activityPresent=${activity != null} " +
                "provider=${runtimeConfig.provider} configured=${runtimeConfig.isConfigured} " +
                "adpid=${runtimeConfig.placementId} displayMs=${runtimeConfig.displayMillis} " +
                "loadTimeoutMs=${runtimeConfig.loadTimeoutMillis}",
        )
    }

    // onFinished is deferred to a LaunchedEffect rather than called during composition; returning
    // here keeps the dialog from being composed at all.
    if (!privacyStore.isAgreed()) {
        Log.w("BPF-AdDiag", "ad_dialog_skip reason=privacy_not_agreed")
        LaunchedEffect(Unit) { onFinished() }
        return
    }

    if (activity == null || !runtimeConfig.isConfigured) {
        Log.w(
            "BPF-AdDiag",
            "ad_dialog_skip reason=activity_or_config activityPresent=${activity != null} configured=${runtimeConfig.isConfigured}",
        )
        LaunchedEffect(Unit) { onFinished() }
        return
    }

    // Keyed on the config snapshot, so the same controller survives recompositions.
    val adController = remember(runtimeConfig) { AdController(runtimeConfig) }
    RealFeedAdDialog(
        activity = activity,
        controller = adController,
        displayMillis = runtimeConfig.displayMillis,
        loadTimeoutMillis = runtimeConfig.loadTimeoutMillis,
        onFinished = onFinished,
        onPurchaseAdFree = onPurchaseAdFree,
    )
}

@Composable
private fun RealFeedAdDialog(
    activity: Activity,
    controller: AdController,
    displayMillis: Long,
    loadTimeoutMillis: Long,
    onFinished: () -> Unit,
    onPurchaseAdFree: () -> Unit,
) {
    // Stays null until the AndroidView factory runs; setting it is what starts the
    // DisposableEffect load below.
    var adContainer by remember { mutableStateOf<FrameLayout?>(null) }
    var provider by remember { mutableStateOf<AdProvider?>(null) }
    var adState by remember { mutableStateOf(FrameRealAdState.LOADING) }
    var finished by remember { mutableStateOf(false) }
    // Rounds up to whole seconds with a floor of 1, e.g. 4500 ms gives (4500+999)/1000 = 5, and 0
    // ms still shows 1.
    var secondsRemaining by remember(displayMillis) {
        mutableIntStateOf(((displayMillis + 999L) / 1000L).toInt().coerceAtLeast(1))
    }

    // The flag is set before anything else, so close, failure, timeout and dismiss paths racing
    // each other reach onFinished at most once; the provider is destroyed and cleared first.
    val finishOnce = {
        if (!finished) {
            finished = true
            provider?.destroy()
            provider = null
            onFinished()
        }
    }

    // Any key change disposes the previous provider before a new one is created and loaded.
    DisposableEffect(activity, adContainer, controller) {
        // The container appears once the AndroidView factory has run.
        val container = adContainer ?: return@DisposableEffect onDispose {}
        // Resetting to LOADING restarts the load-timeout branch for this new provider.
        adState = FrameRealAdState.LOADING
        val providerInstance = controller.createProvider()
        provider = providerInstance
        Log.i("BPF-AdDiag", "ad_load_start provider=${providerInstance.javaClass.simpleName}")
        // onDisplayed only moves to DISPLAYING if the break has not already ended; close and
        // failure both end the break through finishOnce.
        providerInstance.load(
            activity = activity,
            container = container,
            callbacks = AdProviderCallbacks(
                onDisplayed = {
                    Log.i("BPF-AdDiag", "ad_displayed")
                    if (!finished) adState = FrameRealAdState.DISPLAYING
                },
                onClosed = {
                    Log.i("BPF-AdDiag", "ad_closed")
                    finishOnce()
                },
                onFailed = { reason ->
                    Log.w("BPF-AdDiag", "ad_failed reason=$reason")
                    finishOnce()
                },
            ),
        )
        onDispose {
            providerInstance.destroy()
            // The provider state is cleared only if it still holds this instance, since finishOnce
            // may already have set it to null.
            if (provider === providerInstance) {
                provider = null
            }
        }
    }

    // Restarts whenever adState or finished changes, cancelling the previous run, so reaching
    // DISPLAYING cancels the pending load timeout.
    LaunchedEffect(adState, finished) {
        if (finished) return@LaunchedEffect
        when (adState) {
            FrameRealAdState.LOADING -> {
                // If the ad has neither displayed nor finished when the timeout expires, the break
                // ends without showing an ad.
                delay(loadTimeoutMillis)
                if (!finished && adState == FrameRealAdState.LOADING) {
                    finishOnce()
                }
            }
            FrameRealAdState.DISPLAYING -> {
                // elapsedRealtime is monotonic, so wall-clock changes do not stretch or cut the
                // countdown.
                val startedAt = SystemClock.elapsedRealtime()
                while (!finished) {
                    val elapsed = SystemClock.elapsedRealtime() - startedAt
                    val remainingMs = displayMillis - elapsed
                    if (remainingMs <= 0L) break
                    // Rounds up the remaining time, e.g. displayMillis 5000 and 1200 ms elapsed
                    // gives remaining 3800 and shows (3800+999)/1000 = 4.
                    secondsRemaining = (
                        (remainingMs + 999L) / 1000L
                        ).toInt().coerceAtLeast(1)
                    // Polling every 250 ms keeps the shown seconds within a quarter second of the
                    // real remaining time.
                    delay(250L)
                }
                // Reached when the countdown runs out; the finished check skips a second finish if
                // a callback ended the break meanwhile.
                if (!finished) finishOnce()
            }
        }
    }

    // Back press ends the break through finishOnce, clicks outside are ignored, and the platform
    // width limit is turned off so the Surface can fill the screen.
    Dialog(
        onDismissRequest = { finishOnce() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color(0xFF111111),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF111111))
                    .padding(24.dp),
            ) {
                // The top-end label shows the loading text until the ad displays, then the seconds
                // left.
                Text(
                    text = when (adState) {
                        FrameRealAdState.LOADING -> stringResource(R.string.bpf_v1_7b_ad_loading)
                        FrameRealAdState.DISPLAYING ->
                            stringResource(R.string.bpf_v1_7b_ad_continue_countdown, secondsRemaining)
                    },
                    modifier = Modifier.align(Alignment.TopEnd),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The spinner is shown only while loading and disappears once the provider
                    // reports display.
                    if (adState == FrameRealAdState.LOADING) {
                        CircularProgressIndicator()
                    }
                    // The factory runs once per AndroidView, and publishing its FrameLayout
                    // through adContainer triggers the provider load.
                    AndroidView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 220.dp, max = 520.dp),
                        factory = { context ->
                            FrameLayout(context).also { container ->
                                adContainer = container
                            }
                        },
                    )
                    // Only onPurchaseAdFree is called here; the break itself is not ended by this
                    // button.
                    TextButton(onClick = onPurchaseAdFree, content = { FrameAdBreakAdFreeLabel() })
                }
                Text(
                    text = stringResource(R.string.bpf_v1_7b_ad_footer),
                    modifier = Modifier.align(Alignment.BottomCenter),
                    color = Color(0xFF999999),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Follows the baseContext chain of ContextWrappers and returns the first Activity, or null once a
 * context that is neither an Activity nor a wrapper is reached.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
