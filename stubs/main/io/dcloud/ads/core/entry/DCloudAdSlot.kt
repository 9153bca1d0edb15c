// Stand-in for the uni-ad SDK's io.dcloud.ads.core.entry.DCloudAdSlot: the builder members
// UniAdProvider calls, and the width setter it looks up by reflection.
package io.dcloud.ads.core.entry

class DCloudAdSlot private constructor(
    val adpid: String,
    val count: Int,
    val videoSoundEnable: Boolean,
    val widthPx: Int,
) {
    class Builder {
        private var adpid = ""
        private var count = 1
        private var videoSoundEnable = true
        private var widthPx = 0

        fun adpid(adpid: String): Builder = apply { this.adpid = adpid }

        fun count(count: Int): Builder = apply { this.count = count }

        fun setVideoSoundEnable(enable: Boolean): Builder = apply { videoSoundEnable = enable }

        fun width(widthPx: Int): Builder = apply { this.widthPx = widthPx }

        fun build(): DCloudAdSlot = DCloudAdSlot(adpid, count, videoSoundEnable, widthPx)
    }
}
