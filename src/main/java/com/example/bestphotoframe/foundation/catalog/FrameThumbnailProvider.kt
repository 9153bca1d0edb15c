/*
 * Produces a size-bounded JPEG thumbnail for a photo stored in the frame inbox. create finds the
 * item, clamps the requested edge, decodes it through MediaThumbnailCompat, and re-encodes at
 * falling JPEG quality until the bytes fit. Each failure is thrown as IllegalStateException
 * carrying a short code.
 */
package com.example.bestphotoframe.foundation.catalog

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import java.io.ByteArrayOutputStream

class FrameThumbnailProvider(context: Context) {
    private val appContext = context.applicationContext
    private val inboxRepository = FrameInboxRepository(appContext)

    /**
     * Synchronized on the instance, so concurrent create calls on one provider run one at a time.
     */
    @Synchronized
    fun create(mediaId: String, requestedMaxPx: Int): FrameThumbnailPayload {
        val item = inboxRepository.find(mediaId) ?: error("frame_photo_not_found")
        // A request of 1000 becomes 384 and 10 becomes 96.
        val thumbnailPx = requestedMaxPx.coerceIn(MIN_THUMBNAIL_PX, MAX_THUMBNAIL_PX)
        val bitmap = MediaThumbnailCompat.load(
            appContext,
            Uri.parse(item.mediaUri),
            thumbnailPx
        ) ?: error("thumbnail_decode_failed")
        val bytes = encodeBoundedJpeg(bitmap)
        // Width and height come from the decoded bitmap, not from the clamped request.
        return FrameThumbnailPayload(
            width = bitmap.width,
            height = bitmap.height,
            bytes = bytes
        )
    }

    private fun encodeBoundedJpeg(bitmap: Bitmap): ByteArray {
        // Tries qualities 74, 66, 58, 50 and 42 in turn and returns the first encoding of at most
        // 393216 bytes. If quality 42 is still too large, it throws thumbnail_too_large.
        for (quality in INITIAL_JPEG_QUALITY downTo MIN_JPEG_QUALITY step JPEG_QUALITY_STEP) {
            val output = ByteArrayOutputStream()
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                error("thumbnail_encode_failed")
            }
            val bytes = output.toByteArray()
            if (bytes.size <= MAX_THUMBNAIL_BYTES) return bytes
        }
        error("thumbnail_too_large")
    }

    companion object {
        private const val MIN_THUMBNAIL_PX: Int = 96
        const val MAX_THUMBNAIL_PX: Int = 384
        private const val MAX_THUMBNAIL_BYTES: Int = 384 * 1024
        private const val INITIAL_JPEG_QUALITY: Int = 74
        private const val MIN_JPEG_QUALITY: Int = 42
        private const val JPEG_QUALITY_STEP: Int = 8
    }
}
