/*
 * Loads a single feed ad through the uni-ad SDK into a caller-supplied container and reports the
 * outcome through AdProviderCallbacks. load checks the config and initializes the SDK once per
 * process through the nested bootstrap object. It then builds a one-ad slot whose width is set by
 * reflection and requests it. The load listener keeps the first ad, attaches render and show
 * listeners, and renders on the UI thread. The finished flag is shared by load, destroy, failOnce
 * and closeOnce, so only the first failure or close reaches the callbacks and ads arriving after
 * destroy are discarded.
 */
package com.example.bestphotoframe.foundation.ad

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import io.dcloud.ads.core.DCloudAdManager
import io.dcloud.ads.core.entry.DCloudAdSlot
import io.dcloud.ads.core.v2.feed.DCFeedAd
import io.dcloud.ads.core.v2.feed.DCFeedAdListener
import io.dcloud.ads.core.v2.feed.DCFeedAdLoadListener
import io.dcloud.ads.core.v2.feed.DCFeedAdLoader
import org.json.JSONArray
import java.lang.reflect.Method

class UniAdProvider(
    private val config: AdRuntimeConfig
) : AdProvider {
    /**
     * Held only so destroy can drop it; a new loader replaces it on every load.
     */
    private var loader: DCFeedAdLoader? = null
    /**
     * The ad currently owned by this provider; it is destroyed when replaced or in destroy.
     */
    private var feedAd: DCFeedAd? = null
    /**
     * Set by destroy, failOnce and closeOnce, and reset at the start of each load, so the same
     * provider can issue another request later.
     */
    private var finished = false

    override fun load(activity: Activity, container: ViewGroup, callbacks: AdProviderCallbacks) {
        if (!config.isConfigured) {
            callbacks.onFailed("uniad_config_missing")
            return
        }

        // An exception without a message gives the reason "uniad_init_failed:unknown".
        val initResult = UniAdSdkBootstrap.ensureInitialized(activity.applicationContext, config)
        if (initResult.isFailure) {
            callbacks.onFailed("uniad_init_failed:${initResult.exceptionOrNull()?.message ?: "unknown"}")
            return
        }

        // Cleared only after both early exits, so a config or init failure leaves the previous
        // state untouched.
        finished = false
        Log.i(
            TAG,
            "request start package=${activity.packageName} sdk=${DCloudAdManager.getVersion()} appId=${config.dcloudAppId} unionId=${config.dcloudUnionId} adpid=${config.placementId} screenWidthPx=${activity.resources.displayMetrics.widthPixels}"
        )
        loader = DCFeedAdLoader(activity)

        // A zero width reported by the display becomes 1, so the slot never asks for a zero-width
        // ad.
        val requestWidthPx = activity.resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val slotBuilder = DCloudAdSlot.Builder()
            .adpid(config.placementId)
            .count(1)
            .setVideoSoundEnable(false)
        // The returned status string is logged and also appended to any load-error reason for
        // diagnosis.
        val widthApplyResult = applyFeedSlotWidth(slotBuilder, requestWidthPx)
        Log.i(TAG, "feed slot width px=$requestWidthPx result=$widthApplyResult")

        val slot = slotBuilder.build()

        loader?.load(slot, object : DCFeedAdLoadListener {
            override fun onFeedAdLoad(list: List<DCFeedAd>) {
                // Ads delivered after destroy or an earlier failure are released at once instead
                // of being shown.
                if (finished) {
                    list.forEach { it.destroy() }
                    return
                }
                val ad = list.firstOrNull()
                if (ad == null) {
                    activity.runOnUiThread { failOnce(callbacks, "uniad_empty_feed") }
                    return
                }

                // Only the first ad is used; any extra ads in the list are released.
                list.drop(1).forEach { it.destroy() }
                // Locks the same monitor as the @Synchronized destroy, so destroy cannot slip in
                // between the finished check and storing the ad. A previously held ad is released
                // before it is replaced.
                synchronized(this@UniAdProvider) {
                    if (finished) {
                        ad.destroy()
                        return
                    }
                    feedAd?.destroy()
                    feedAd = ad
                }
                ad.setFeedAdListener(object : DCFeedAdListener {
                    override fun onRenderSuccess() {
                        activity.runOnUiThread {
                            // Rendering can complete after destroy or a failure; in that case
                            // nothing is attached.
                            if (finished) return@runOnUiThread
                            val feedView = runCatching { ad.getFeedAdView(activity) }.getOrNull()
                            if (feedView == null) {
                                failOnce(callbacks, "uniad_feed_view_null")
                                return@runOnUiThread
                            }
                            (feedView.parent as? ViewGroup)?.removeView(feedView)
                            container.removeAllViews()
                            container.addView(
                                feedView,
                                ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                            )
                            // Displaying does not set finished, so a later show error or close can
                            // still reach the callbacks once.
                            callbacks.onDisplayed()
                        }
                    }

                    override fun onRenderFail() {
                        activity.runOnUiThread {
                            failOnce(callbacks, "uniad_render_failed")
                        }
                    }

                    override fun onShow() {
                        Log.d(TAG, "feed shown adpid=${config.placementId}")
                    }

                    // Clicks need no handling here.
                    override fun onClick() {
                    }

                    override fun onShowError() {
                        activity.runOnUiThread { failOnce(callbacks, "uniad_show_failed") }
                    }

                    override fun onClosed(reason: String?) {
                        // The SDK's close reason is not passed on.
                        activity.runOnUiThread { closeOnce(callbacks) }
                    }
                })

                // render is called on the UI thread, and any exception it throws is reported
                // through failOnce.
                activity.runOnUiThread {
                    runCatching { ad.render() }
                        .onFailure { error ->
                            failOnce(callbacks, "uniad_render_exception:${error.message ?: "unknown"}")
                        }
                }
            }

            override fun onError(code: Int, message: String?, detail: JSONArray?) {
                Log.w(TAG, "load failed code=$code message=$message detail=$detail")
                val detailText = detail?.toString() ?: "null"
                // For code 5001 with no message, the reason reads
                // "uniad_load_failed;code=5001;message=unknown;detail=null;…" followed by the SDK
                // version, adpid and width data.
                val reason = "uniad_load_failed;code=$code;message=${message ?: "unknown"};detail=$detailText;sdk=${DCloudAdManager.getVersion()};adpid=${config.placementId};requestWidthPx=$requestWidthPx;widthApply=$widthApplyResult"
                activity.runOnUiThread { failOnce(callbacks, reason) }
            }
        })
    }

    // Looks up a single-argument "width" setter on the builder by reflection and applies the width with it.
    private fun applyFeedSlotWidth(builder: DCloudAdSlot.Builder, widthPx: Int): String {
        // javaClass.methods returns public methods, including inherited ones; only those taking
        // exactly one parameter with "width" in the name, ignoring case, are kept.
        val methodCandidates = builder.javaClass.methods
            .filter { method ->
                method.parameterTypes.size == 1 && method.name.contains("width", ignoreCase = true)
            }
        if (methodCandidates.isEmpty()) {
            // Lists every method name so the log shows what the builder offers.
            val allMethods = builder.javaClass.methods.map { it.name }.distinct().sorted().joinToString(",")
            Log.w(TAG, "no width method on DCloudAdSlot.Builder; methods=$allMethods")
            return "no_width_method"
        }

        val preferredNames = listOf("width", "setWidth", "adWidth", "setAdWidth")
        // Ranks exact preferred names by their list position and all others as 4. For example,
        // setWidth ranks 1, setAdWidth ranks 3 and maxWidth ranks 4. The sort is stable, so ties
        // keep reflection order.
        val sortedCandidates = methodCandidates.sortedWith(
            compareBy<Method> { method ->
                val idx = preferredNames.indexOfFirst { name -> method.name.equals(name, ignoreCase = true) }
                if (idx >= 0) idx else preferredNames.size
            }
        )

        sortedCandidates.forEach { method ->
            val paramType = method.parameterTypes[0]
            // Converts the width to the parameter's primitive or boxed numeric type; a parameter
            // of any other type gets null and is skipped.
            val arg: Any? = when (paramType) {
                java.lang.Integer.TYPE, Integer::class.java -> widthPx
                java.lang.Float.TYPE, java.lang.Float::class.java -> widthPx.toFloat()
                java.lang.Double.TYPE, java.lang.Double::class.java -> widthPx.toDouble()
                java.lang.Long.TYPE, java.lang.Long::class.java -> widthPx.toLong()
                else -> null
            }
            if (arg == null) return@forEach

            // The first candidate that accepts the call wins. With widthPx 1080 and setWidth(int),
            // the result is "setWidth:int:1080".
            val result = runCatching {
                method.isAccessible = true
                method.invoke(builder, arg)
            }
            if (result.isSuccess) {
                Log.i(TAG, "applied feed width via ${method.name}(${paramType.simpleName})=$widthPx")
                return "${method.name}:${paramType.simpleName}:$widthPx"
            }
            Log.w(
                TAG,
                "feed width method failed ${method.name}(${paramType.simpleName})",
                result.exceptionOrNull()
            )
        }
        // Reached when every candidate had an unsupported parameter type or threw an exception.
        return "width_method_invoke_failed"
    }

    /**
     * Repeated calls are harmless: finished stays true and the ad references are already null.
     */
    @Synchronized
    override fun destroy() {
        finished = true
        feedAd?.destroy()
        feedAd = null
        loader = null
    }

    /**
     * failOnce and closeOnce share finished, so whichever terminal event comes first is the only
     * one delivered.
     */
    private fun failOnce(callbacks: AdProviderCallbacks, message: String) {
        if (finished) return
        finished = true
        Log.w(TAG, message)
        callbacks.onFailed(message)
    }

    private fun closeOnce(callbacks: AdProviderCallbacks) {
        if (finished) return
        finished = true
        callbacks.onClosed()
    }

    /**
     * Process-wide, so SDK initialization is serialized across all provider instances by lock.
     */
    private object UniAdSdkBootstrap {
        private const val TAG = "BPF-UniAd"
        private val lock = Any()

        fun ensureInitialized(context: Context, config: AdRuntimeConfig): Result<Unit> {
            // Exceptions from init and from the final check are both returned as a failed Result
            // rather than thrown.
            return runCatching {
                synchronized(lock) {
                    // Once the SDK is initialized, later calls return immediately and ignore the
                    // config they are given.
                    if (DCloudAdManager.isInit()) {
                        return@synchronized
                    }

                    val initConfig = DCloudAdManager.InitConfig()
                    initConfig.appId = config.dcloudAppId
                    initConfig.adId = config.dcloudUnionId
                    initConfig.name = "智伴亲情相框"
                    initConfig.version = "1.0"
                    initConfig.setDebug(false)
                    DCloudAdManager.init(
                        context,
                        initConfig
                    )

                    // Privacy settings and disabled personalized ads are applied only on the call
                    // that performs initialization.
                    val privacyConfig = object : DCloudAdManager.PrivacyConfig() {
                        override fun isCanGetInstallAppList() = false
                        override fun isCanUseWifiState() = true
                        override fun isCanGetRunningApps() = false
                        override fun isCanGetMacAddress() = false
                        override fun isCanUsePhoneState() = false
                        override fun isCanGetOAID() = true
                        override fun isCanUseLocation() = false
                        override fun isCanGetAndroidId() = true
                        override fun isCanGetIP() = true
                        override fun isCanUseRecordPermission() = false
                        override fun isCanUseStorage() = false
                        override fun isCanUseSensor() = false
                        override fun isCanUseSimOperator() = false
                        override fun isAdult() = true
                        override fun isGDTAgreeStrategy() = false
                    }
                    DCloudAdManager.setPrivacyConfig(privacyConfig)
                    Log.i(TAG, "privacy config wifi=true oaid=true androidId=true ip=true; phone/location/appList/mac/sensor=false")
                    DCloudAdManager.setPersonalAd(context, false)

                    // Throws IllegalStateException if init did not take effect; load then reports
                    // "uniad_init_failed:uniad_not_initialized".
                    check(DCloudAdManager.isInit()) { "uniad_not_initialized" }
                    Log.i(TAG, "uni-ad initialized version=${DCloudAdManager.getVersion()}")
                }
            }
        }
    }

    companion object {
        /**
         * Same tag as the bootstrap object, so all log lines from this provider can be filtered
         * together.
         */
        private const val TAG = "BPF-UniAd"
    }
}
