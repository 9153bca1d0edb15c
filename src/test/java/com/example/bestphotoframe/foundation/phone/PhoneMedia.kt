/*
 * Gives a test one application context with MediaStoreStandIn installed, adds media to it with a
 * rising value per item, and reads back what RecentPhotoRepository and the ContentResolver see.
 * noisyJpeg produces real JPEG bytes for tests that decode and re-encode photos.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import java.io.File
import kotlin.random.Random
import org.robolectric.shadows.ShadowStatFs

/** The phone's MediaStore (stand-in) with generated photos, and free space on its storage. */
internal class PhoneMedia {
    val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Installed when the instance is built, so it is in place before the first add.
     */
    val standIn: MediaStoreStandIn = MediaStoreStandIn.install(app)
    /**
     * Passed to addMedia and incremented on each add, so a later item always gets a larger value
     * than an earlier one.
     */
    private var added = 1_700_000_000L

    init {
        // Registers 1,000,000 total, free and available blocks for the app's files folder and for
        // external storage, so free-space reads see those figures.
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000)
    }

    fun add(name: String, bytes: ByteArray, mimeType: String = "image/jpeg", video: Boolean = false): Uri =
        MediaStoreStandIn.addMedia(app, video, name, mimeType, bytes, added++)

    /**
     * Finds the uri among loadTransferMedia results and fails unless exactly one matches; tests
     * use it to get the sourceKey the app computes.
     */
    fun scanned(uri: Uri): RecentPhoto = RecentPhotoRepository(app).loadTransferMedia().single { it.uri == uri }

    /** Name and size of each photo in the MediaStore. */
    fun names(): List<Pair<String, Long>> =
        app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE), null, null, null)!!
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getLong(1)) } }

    /**
     * True when the query returns at least one row.
     */
    fun exists(uri: Uri): Boolean = app.contentResolver.query(uri, null, null, null, null)!!.use { it.moveToFirst() }

    /** A camera-like JPEG of noise at quality 100 (re-encoding it at a lower quality saves space), with EXIF. */
    fun noisyJpeg(width: Int = 1400, height: Int = 1100, orientation: Int = ExifInterface.ORIENTATION_NORMAL): ByteArray {
        // Seeded from the size, so the same width and height always give the same pixels; for 1400
        // × 1100 the seed is 1400 × 31 + 1100 = 44,500.
        val random = Random(width * 31 + height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The OR sets the alpha byte, making every pixel opaque.
        bitmap.setPixels(IntArray(width * height) { random.nextInt() or 0xFF000000.toInt() }, 0, width, 0, 0, width, height)
        val file = File.createTempFile("camera", ".jpg", app.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:05:01 10:00:00")
            saveAttributes()
        }
        // The temp file is removed once its bytes are read.
        return file.readBytes().also { file.delete() }
    }
}
