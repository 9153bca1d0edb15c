/*
 * Shows a native banner pinned to the bottom of the hosting activity's content view while the
 * composable stays in composition, and reloads it after it fails or closes.
 * FrameBottomBannerOverlay decides inside a DisposableEffect whether to attach, builds a white
 * container, then posts the first loadAd to the main looper. loadAd replaces any earlier provider,
 * shows a placeholder and wires callbacks that arm a single delayed retry. The local flags
 * disposed and retryScheduled are shared by every closure: disposed stops placeholders and reloads
 * after onDispose, and retryScheduled keeps at most one retry pending. The private helpers build
 * the placeholder row, pull a numeric code out of failure text, find an Activity through context
 * wrappers and convert dp to px.
 */
package com.example.bestphotoframe.ui.commercial

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.example.bestphotoframe.foundation.ad.AdController
import com.example.bestphotoframe.foundation.ad.AdProvider
import com.example.bestphotoframe.foundation.ad.AdProviderCallbacks
import com.example.bestphotoframe.foundation.ad.AdRuntimeConfigStore
import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore

private const val TAG = "BPF-BannerAd"

/**
 * Besides being forced into the config by loadAd, this id is also what the displayed and failed
 * log lines print.
 */
private const val BANNER_ADPID = "1049222685"

/** 底部横幅的最小高度。 */
private const val BANNER_MIN_HEIGHT_DP = 72

/** 加载失败或关闭后的重试间隔：60 秒。 */
private const val RETRY_MILLIS = 60_000L

/**
 * Attaches a native banner to the bottom of the activity's content root only while enabled, an
 * Activity is found and privacy consent was given; onDispose removes it. onHeightChanged gets its
 * height in px after each layout, and 0 once it is removed.
 */
@Composable
fun FrameBottomBannerOverlay(
    enabled: Boolean,
    onHeightChanged: (Int) -> Unit = {},
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Keyed on context, so the wrapper walk reruns only when LocalContext changes; a null result
    // makes the effect skip the banner.
    val activity = remember(context) { context.findActivityForBottomBanner() }
    // Consent is read once per application context, so a later change in the store is not seen
    // until this key changes.
    val privacyAgreed = remember(applicationContext) {
        AppPrivacyConsentStore(applicationContext).isAgreed()
    }
    // When any key changes, the previous onDispose runs first and removes the old banner before a
    // new one can be attached.
    DisposableEffect(enabled, activity, privacyAgreed) {
        if (!enabled || activity == null || !privacyAgreed) {
            Log.i(
                TAG,
                "banner_skip enabled=$enabled activityPresent=${activity != null} privacyAgreed=$privacyAgreed"
            )
            // Nothing was attached on this path, so there is nothing to undo.
            onDispose {}
        } else {
            // The content root is a FrameLayout, which is why the Gravity.BOTTOM layout params
            // below take effect.
            val contentView = activity.findViewById<FrameLayout>(android.R.id.content)!!
            // 横幅容器贴在内容根视图底部。
            val bannerContainer = FrameLayout(activity).apply {
                setBackgroundColor(Color.WHITE)
                // Example: 72 dp at density 2.75 gives a minimum of 198 px.
                minimumHeight = dpToPx(activity, BANNER_MIN_HEIGHT_DP)
                clipChildren = false
                clipToPadding = false
                // The positive elevation draws the banner above sibling content that has none.
                elevation = dpToPx(activity, 6).toFloat()
            }
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
            contentView.addView(bannerContainer, lp)
            // Reports the banner's height in px, so content below it can move up.
            bannerContainer.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> onHeightChanged(view.height) }
            val handler = Handler(Looper.getMainLooper())
            // disposed is set only in onDispose; every closure checks it before touching the
            // container or loading again.
            var disposed = false
            var retryScheduled = false
            var provider: AdProvider? = null

            fun showPlaceholder(text: String) {
                if (disposed) return
                // disposed is checked again inside because the posted block can run after
                // onDispose has already removed the container.
                activity.runOnUiThread {
                    if (disposed) return@runOnUiThread
                    // Clears whatever the provider or an earlier placeholder left, then adds a 1
                    // dp grey divider at the top and the centred label row.
                    bannerContainer.removeAllViews()
                    bannerContainer.addView(
                        View(activity).apply {
                            setBackgroundColor(Color.rgb(232, 232, 232))
                        },
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            dpToPx(activity, 1),
                            Gravity.TOP
                        )
                    )
                    bannerContainer.addView(
                        bannerPlaceholder(activity, text),
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                    )
                }
            }

            fun loadAd() {
                if (disposed) return
                // The old provider is destroyed before a new one is made, so two providers never
                // draw into the same container.
                provider?.destroy()
                provider = null
                showPlaceholder("广告加载中")
                // 横幅固定使用专用广告位 ID。
                val config = AdRuntimeConfigStore(applicationContext)
                    .snapshot()
                    .copy(placementId = BANNER_ADPID)
                Log.i(TAG, "banner_load_start adpid=${config.placementId} provider=${config.provider}")
                val newProvider =
                    AdController(config).createProvider()
                // Stored before load starts, so onDispose can destroy a provider that is still
                // loading.
                provider = newProvider
                newProvider.load(
                    activity = activity,
                    container = bannerContainer,
                    callbacks = AdProviderCallbacks(
                        onDisplayed = {
                            Log.i(TAG, "banner_displayed adpid=$BANNER_ADPID")
                        },
                        onClosed = {
                            showPlaceholder("广告加载失败 · 已关闭")
                            if (!disposed && !retryScheduled) {
                                // The flag is set before posting, so if onFailed and then onClosed
                                // fire within 60 s, only one reload is queued.
                                retryScheduled = true
                                handler.postDelayed({
                                    // Cleared before reloading, so a failure of this reload can
                                    // arm the next retry.
                                    retryScheduled = false
                                    if (!disposed) loadAd()
                                }, RETRY_MILLIS)
                            }
                        },
                        onFailed = { reason ->
                            val code = reason.extractCode()
                            Log.w(TAG, "banner_failed adpid=$BANNER_ADPID code=$code reason=$reason")
                            showPlaceholder("广告加载失败 · $code")
                            if (!disposed && !retryScheduled) {
                                // Same single-retry guard as in onClosed; both callbacks share one
                                // retryScheduled flag.
                                retryScheduled = true
                                handler.postDelayed({
                                    retryScheduled = false
                                    if (!disposed) loadAd()
                                }, RETRY_MILLIS)
                            }
                        }
                    )
                )
            }

            val runnable = Runnable {
                loadAd()
            }
            // The first load is posted rather than called, so it runs after this effect returns;
            // the placeholder fills the container meanwhile.
            showPlaceholder("广告加载中")
            handler.post(runnable)

            onDispose {
                disposed = true
                // A null token removes every pending runnable on this handler, both the first load
                // and any queued retry.
                handler.removeCallbacksAndMessages(null)
                provider?.destroy()
                provider = null
                // The container is removed only if it is still a child of this content view.
                if (bannerContainer.parent === contentView) {
                    contentView.removeView(bannerContainer)
                }
                // Reporting 0 tells the caller that the banner no longer takes any space.
                onHeightChanged(0)
            }
        }
    }
}

/**
 * Builds a centred horizontal row: a small rounded grey badge with a fixed label, then the message
 * on one line, with 16 by 10 dp padding.
 */
private fun bannerPlaceholder(context: Context, message: String): View {
    return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dpToPx(context, 16), dpToPx(context, 10), dpToPx(context, 16), dpToPx(context, 10))
        setBackgroundColor(Color.WHITE)
        addView(
            TextView(context).apply {
                text = "广告"
                textSize = 10f
                setTextColor(Color.rgb(120, 120, 120))
                gravity = Gravity.CENTER
                setPadding(dpToPx(context, 7), dpToPx(context, 2), dpToPx(context, 7), dpToPx(context, 2))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dpToPx(context, 10).toFloat()
                    setColor(Color.rgb(246, 246, 246))
                    setStroke(dpToPx(context, 1), Color.rgb(224, 224, 224))
                }
            }
        )
        addView(
            TextView(context).apply {
                text = message
                textSize = 12f
                setTextColor(Color.rgb(135, 135, 135))
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(context, 10), 0, 0, 0)
                maxLines = 1
            }
        )
    }
}

/**
 * Example: "err;code=-3,msg" gives "-3", while "errcode=5" falls back to the fixed text, because
 * "code=" must be at the start or follow a semicolon, comma or whitespace.
 */
private fun String.extractCode(): String {
    return Regex("(?:^|[;,\\s])code=(-?\\d+)")
        .find(this)
        ?.groupValues
        ?.getOrNull(1)
        ?: "未知"
}

/**
 * Recurses through baseContext until it reaches an Activity, and returns null once it meets a
 * context that is not a wrapper.
 */
private fun Context.findActivityForBottomBanner(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivityForBottomBanner()
        else -> null
    }
}

/**
 * The result is truncated toward zero: 1 dp at density 0.75 gives 0 px.
 */
private fun dpToPx(context: Context, dp: Int): Int {
    return (dp * context.resources.displayMetrics.density).toInt()
}
