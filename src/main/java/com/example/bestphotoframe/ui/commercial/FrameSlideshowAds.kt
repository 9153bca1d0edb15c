package com.example.bestphotoframe.ui.commercial

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.bestphotoframe.foundation.commercial.CommercialAdPolicy
import com.example.bestphotoframe.foundation.commercial.CommercialAdPolicyStore
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementEvents
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore

/**
 * Ads of the frame slideshow: the bottom banner while it is shown, and an ad break after every
 * policy.mediaInterval media shown. An AD_FREE frame shows neither; the banner and the break check
 * privacy consent themselves. onBannerHeightChanged gets the banner's height in px, 0 without one.
 */
@Composable
fun FrameSlideshowAds(mediaId: String?, onBannerHeightChanged: (Int) -> Unit = {}) {
    val appContext = LocalContext.current.applicationContext
    val policyStore = remember(appContext) { CommercialAdPolicyStore(appContext) }
    val entitlementStore = remember(appContext) { CommercialEntitlementStore(appContext) }
    val generation by CommercialEntitlementEvents.generation.collectAsState()
    val adFree = remember(generation) { entitlementStore.isAdFree }
    var mediaSinceAd by remember { mutableIntStateOf(0) }
    // The spacing counts from the slideshow's start until the first break.
    var lastAdAt by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var adBreakVisible by remember { mutableStateOf(false) }
    var purchaseVisible by remember { mutableStateOf(false) }

    LaunchedEffect(mediaId) {
        if (mediaId == null || adFree || adBreakVisible) return@LaunchedEffect
        mediaSinceAd += 1
        val sinceAd = SystemClock.elapsedRealtime() - lastAdAt
        if (adBreakDue(policyStore.snapshot(), mediaSinceAd, sinceAd)) adBreakVisible = true
    }

    FrameBottomBannerOverlay(enabled = !adFree, onHeightChanged = onBannerHeightChanged)
    if (adBreakVisible) {
        FrameAdBreakDialog(
            onFinished = {
                adBreakVisible = false
                mediaSinceAd = 0
                lastAdAt = SystemClock.elapsedRealtime()
            },
            onPurchaseAdFree = { purchaseVisible = true },
        )
    }
    if (purchaseVisible) {
        PadFamilyAdFreePurchaseDialog(onDismiss = { purchaseVisible = false })
    }
}

/** An ad every mediaInterval media, at least minimumIntervalMillis after the last one. */
internal fun adBreakDue(policy: CommercialAdPolicy, mediaSinceAd: Int, millisSinceAd: Long): Boolean =
    policy.enabled && mediaSinceAd >= policy.mediaInterval && millisSinceAd >= policy.minimumIntervalMillis
