// Stand-in for the uni-ad SDK's feed ad (io.dcloud.ads.core.v2.feed): a loader that hands back
// one plain placeholder ad view, and the listener interfaces UniAdProvider implements.
package io.dcloud.ads.core.v2.feed

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import io.dcloud.ads.core.DCloudAdManager
import io.dcloud.ads.core.entry.DCloudAdSlot
import org.json.JSONArray

interface DCFeedAdLoadListener {
    fun onFeedAdLoad(list: List<DCFeedAd>)

    fun onError(code: Int, message: String?, detail: JSONArray?)
}

interface DCFeedAdListener {
    fun onRenderSuccess()

    fun onRenderFail()

    fun onShow()

    fun onClick()

    fun onShowError()

    fun onClosed(reason: String?)
}

class DCFeedAdLoader(private val activity: Activity) {
    // Answers on the main thread after the call returns, as an SDK request would.
    fun load(slot: DCloudAdSlot, listener: DCFeedAdLoadListener) {
        Handler(Looper.getMainLooper()).post {
            when {
                !DCloudAdManager.isInit() -> listener.onError(-1, "sdk_not_initialized", null)
                slot.adpid.isBlank() -> listener.onError(-2, "adpid_missing", null)
                else -> listener.onFeedAdLoad(listOf(DCFeedAd(slot)))
            }
        }
    }
}

class DCFeedAd internal constructor(private val slot: DCloudAdSlot) {
    private var listener: DCFeedAdListener? = null
    private var view: View? = null
    private var destroyed = false

    fun setFeedAdListener(listener: DCFeedAdListener) {
        this.listener = listener
    }

    fun render() {
        if (destroyed) {
            listener?.onRenderFail()
            return
        }
        listener?.onRenderSuccess()
        listener?.onShow()
    }

    // The placeholder: a plain grey strip labelled as an ad.
    fun getFeedAdView(activity: Activity): View? {
        if (destroyed) return null
        return view ?: TextView(activity).apply {
            text = "AD ${slot.adpid}"
            gravity = Gravity.CENTER
            setBackgroundColor(Color.LTGRAY)
            minimumHeight = (48 * activity.resources.displayMetrics.density).toInt()
            if (slot.widthPx > 0) minimumWidth = slot.widthPx
        }.also { view = it }
    }

    fun destroy() {
        destroyed = true
        view = null
        listener = null
    }
}
