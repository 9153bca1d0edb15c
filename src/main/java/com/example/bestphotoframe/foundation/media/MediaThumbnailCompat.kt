/*
 * Produces downscaled thumbnails for image or video URIs and keeps them in a process-wide LRU
 * cache keyed by target size and URI. load checks the cache first. On API 29+ it asks the content
 * resolver for a thumbnail and falls back to decoding the image. Older releases guess image or
 * video from the MIME type or path. Image decoding reads the stream twice, first for bounds and
 * then with a power-of-two sample size, and every decoded result is scaled so its longest side is
 * at most the target.
 */
package com.example.bestphotoframe.foundation.media

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size
import android.webkit.MimeTypeMap
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object MediaThumbnailCompat {
    private const val DEFAULT_TARGET_PX = 320
    private const val MIN_CACHE_BYTES = 12L * 1024L * 1024L
    private const val MAX_CACHE_BYTES = 64L * 1024L * 1024L

    private val memoryCache: LruCache<String, Bitmap> by lazy {
        // The cache budget is an eighth of the max heap, clamped to 12–64 MiB; a 256 MiB heap
        // gives 32 MiB, and a 64 MiB heap gets the 12 MiB floor.
        val maxBytes = (Runtime.getRuntime().maxMemory() / 8L).coerceIn(
            MIN_CACHE_BYTES,
            MAX_CACHE_BYTES
        ).toInt()
        object : LruCache<String, Bitmap>(maxBytes) {
            // Entries are weighed by allocated bytes, so eviction follows memory use; the floor of
            // 1 keeps every entry counted.
            override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount.coerceAtLeast(1)
        }
    }

    /**
     * The target is clamped the same way as in load, so peek(uri, 10) and load(uri, 10) share the
     * key for 64.
     */
    private fun cacheKey(uri: Uri, targetPx: Int): String = "${targetPx.coerceAtLeast(64)}|$uri"

    fun peek(uri: Uri, targetPx: Int = DEFAULT_TARGET_PX): Bitmap? =
        memoryCache.get(cacheKey(uri, targetPx))

    fun load(context: Context, uri: Uri, targetPx: Int = DEFAULT_TARGET_PX): Bitmap? {
        val safeTarget = targetPx.coerceAtLeast(64)
        // A hit skips all I/O and returns the cached instance itself, which other callers share.
        peek(uri, safeTarget)?.let { return it }

        val bitmap = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                loadApi29(context, uri, safeTarget)
            } else {
                loadLegacy(context, uri, safeTarget)
            }
        } catch (e: IOException) {
            null
        } catch (e: RuntimeException) {
            null
        }

        if (bitmap != null) {
            memoryCache.put(cacheKey(uri, safeTarget), bitmap)
        }
        return bitmap
    }

    private fun loadApi29(context: Context, uri: Uri, targetPx: Int): Bitmap? {
        return try {
            // When the platform thumbnail fails, the fallback decodes only images, so a video that
            // fails here yields null.
            context.contentResolver.loadThumbnail(uri, Size(targetPx, targetPx), null)
        } catch (e: IOException) {
            loadLegacyImage(context, uri, targetPx)
        } catch (e: RuntimeException) {
            loadLegacyImage(context, uri, targetPx)
        }
    }

    private fun loadLegacy(context: Context, uri: Uri, targetPx: Int): Bitmap? {
        // The MIME type comes from the resolver or, failing that, from the URL's file extension;
        // blank means unknown.
        val mimeType = context.contentResolver.getType(uri).orEmpty().ifBlank {
            val fromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.lowercase(Locale.ROOT).orEmpty()
            if (fromUrl.isEmpty()) "" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(fromUrl).orEmpty()
        }
        val isVideo = mimeType.startsWith("video/") ||
            uri.toString().contains("/video/", ignoreCase = true) ||
            uri.toString().contains("/Movies/", ignoreCase = true)
        return if (isVideo) {
            loadLegacyVideo(context, uri, targetPx)
        } else {
            // A non-video guess that fails to decode as an image gets one more try as video, with
            // its exceptions swallowed.
            loadLegacyImage(context, uri, targetPx) ?: runCatching {
                loadLegacyVideo(context, uri, targetPx)
            }.getOrNull()
        }
    }

    private fun loadLegacyImage(context: Context, uri: Uri, targetPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only dimensions; a missing stream or undecodable data leaves them
        // non-positive, giving null.
        openStream(context, uri)?.use { stream -> BitmapFactory.decodeStream(stream, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val options = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetPx)
            // RGB_565 halves per-pixel memory compared with ARGB_8888 and drops alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        // The stream is reopened because the bounds pass consumed the first one.
        return openStream(context, uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }?.let { bitmap -> scaleDownIfNeeded(bitmap, targetPx) }
    }

    private fun loadLegacyVideo(context: Context, uri: Uri, targetPx: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            when {
                // A file URI without a path returns null, and finally still releases the
                // retriever.
                uri.scheme == ContentResolver.SCHEME_FILE -> retriever.setDataSource(uri.path ?: return null)
                else -> retriever.setDataSource(context, uri)
            }
            val frame = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            scaleDownIfNeeded(frame, targetPx)
        } finally {
            try {
                retriever.release()
            } catch (e: RuntimeException) {
            }
        }
    }

    private fun openStream(context: Context, uri: Uri): InputStream? {
        return try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            null
        }
    }

    private fun calculateInSampleSize(width: Int, height: Int, targetPx: Int): Int {
        var sample = 1
        val longestSide = maxOf(width, height)
        // The sample doubles while the halved side stays at least the target; 4000 px at target
        // 320 stops at 8, decoding about 500 px.
        while (longestSide / (sample * 2) >= targetPx) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }

    private fun scaleDownIfNeeded(bitmap: Bitmap, targetPx: Int): Bitmap {
        val longestSide = maxOf(bitmap.width, bitmap.height)
        // Bitmaps already within the target are returned untouched and are never upscaled.
        if (longestSide <= targetPx || longestSide <= 0) return bitmap
        val ratio = targetPx.toFloat() / longestSide.toFloat()
        // One ratio keeps the aspect; 500×375 at target 320 gives 0.64, so 320×240.
        val scaledWidth = (bitmap.width * ratio).toInt().coerceAtLeast(1)
        val scaledHeight = (bitmap.height * ratio).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
        // The source is recycled only when a new bitmap was created.
        if (scaled !== bitmap) {
            bitmap.recycle()
        }
        return scaled
    }
}
