// Stand-in for the device's MediaStore (Android's MediaProvider, authority "media"), which the
// Robolectric host lacks. Photos and videos are files under the external storage folder; the
// provider lists, inserts, opens, updates and deletes them through the MediaStore content URIs,
// and answers MediaStore.createDeleteRequest with a request that the run or test answers as the
// user would (answerDeleteRequest). Registered by the start command and the tests, never by app code.
package com.example.bestphotoframe.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowContentResolver

class MediaStoreStandIn : ContentProvider() {
    private class Row(val id: Long, val video: Boolean, val file: File, val values: MutableMap<String, Any?>, val kind: String?)

    private val rows = linkedMapOf<Long, Row>()

    override fun onCreate(): Boolean = true

    // content://media/<volume>/(images|video)/media[/<id>], content://media/<volume>/file[/<id>]
    private fun isVideo(uri: Uri): Boolean = uri.pathSegments.getOrNull(1) == "video"

    private fun kindOf(uri: Uri): String? = uri.pathSegments.getOrNull(1)

    private fun idOf(uri: Uri): Long? = uri.pathSegments.drop(2).lastOrNull()?.toLongOrNull()

    private fun collectionOf(video: Boolean): Uri =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private fun column(row: Row, name: String): Any? = when (name) {
        MediaStore.MediaColumns._ID -> row.id
        MediaStore.MediaColumns.SIZE -> row.file.length()
        MediaStore.MediaColumns.DATA -> row.file.absolutePath
        MediaStore.MediaColumns.DATE_MODIFIED -> row.values[name] ?: (row.file.lastModified() / 1000L)
        MediaStore.MediaColumns.IS_PENDING -> row.values[name] ?: 0
        // As on the device: the bucket is the file's folder, its id the hash of the lowercased path.
        MediaStore.MediaColumns.BUCKET_ID -> row.file.parentFile?.absolutePath?.lowercase()?.hashCode()
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> row.file.parentFile?.name
        MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT -> row.values[name] ?: imageBounds(row)?.let {
            if (name == MediaStore.MediaColumns.WIDTH) it.first else it.second
        }
        else -> row.values[name]
    }

    private fun imageBounds(row: Row): Pair<Int, Int>? {
        if (row.video || row.file.length() == 0L) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(row.file.absolutePath, options)
        return if (options.outWidth > 0) options.outWidth to options.outHeight else null
    }

    // Rows of the uri's collection (or its one item) that match a selection of "col op ?|literal"
    // terms joined by AND. Pending rows stay hidden from collection queries unless the selection
    // names is_pending, as on the device.
    private fun matching(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val id = idOf(uri)
        val terms = selection?.takeIf { it.isNotBlank() }?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).orEmpty()
        val argQueue = ArrayDeque(args?.toList().orEmpty())
        val predicates = terms.map { term ->
            val match = Regex("^\\(?\\s*(\\w+)\\s*(=|!=|<>|<=|>=|<|>|LIKE)\\s*(\\?|'[^']*'|-?\\d+)\\s*\\)?$", RegexOption.IGNORE_CASE)
                .find(term.trim()) ?: throw IllegalArgumentException("unsupported selection: $term")
            val (name, op, raw) = match.destructured
            val operand = if (raw == "?") argQueue.removeFirst() else raw.trim('\'')
            return@map { row: Row -> compare(column(row, name), op.uppercase(), operand) }
        }
        val pendingNamed = selection.orEmpty().contains(MediaStore.MediaColumns.IS_PENDING)
        return rows.values.filter { row ->
            row.kind == kindOf(uri) && (id == null || row.id == id) &&
                (id != null || pendingNamed || column(row, MediaStore.MediaColumns.IS_PENDING).toString() != "1") &&
                predicates.all { it(row) }
        }
    }

    private fun compare(value: Any?, op: String, operand: String): Boolean {
        if (op == "LIKE") {
            val pattern = operand.split('%').joinToString(".*") { part -> part.split('_').joinToString(".") { Regex.escape(it) } }
            return value != null && Regex(pattern, RegexOption.IGNORE_CASE).matches(value.toString())
        }
        val number = operand.toDoubleOrNull()
        val order = if (value is Number && number != null) value.toDouble().compareTo(number) else compareValues(value?.toString(), operand)
        return when (op) {
            "=" -> order == 0
            "!=", "<>" -> order != 0
            "<" -> order < 0
            ">" -> order > 0
            "<=" -> order <= 0
            else -> order >= 0
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE)
        var found = matching(uri, selection, selectionArgs)
        // "col [ASC|DESC], ..." applied last key first, so the first key decides.
        sortOrder?.split(',')?.reversed()?.forEach { part ->
            val words = part.trim().split(Regex("\\s+"))
            val comparator = Comparator<Row> { a, b -> compareSortValues(column(a, words[0]), column(b, words[0])) }
            found = found.sortedWith(if (words.getOrNull(1).equals("DESC", ignoreCase = true)) comparator.reversed() else comparator)
        }
        val cursor = MatrixCursor(columns)
        found.forEach { row -> cursor.addRow(columns.map { column(row, it) }) }
        return cursor
    }

    private fun compareSortValues(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else compareValues(a?.toString(), b?.toString())

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val map = values?.keySet()?.associateWith { values.get(it) }.orEmpty().toMutableMap()
        val video = isVideo(uri)
        val name = (map[MediaStore.MediaColumns.DISPLAY_NAME] as? String) ?: "$id"
        // The device stores RELATIVE_PATH with a trailing '/'.
        val relativePath = ((map[MediaStore.MediaColumns.RELATIVE_PATH] as? String) ?: if (video) "Movies" else "Pictures").trimEnd('/') + "/"
        map[MediaStore.MediaColumns.RELATIVE_PATH] = relativePath
        map.putIfAbsent(MediaStore.MediaColumns.DISPLAY_NAME, name)
        map.putIfAbsent(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L)
        map.putIfAbsent(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, callingPackage ?: context?.packageName)
        val folder = File(Environment.getExternalStorageDirectory(), relativePath).apply { mkdirs() }
        val file = File(folder, name).let { if (it.exists()) File(folder, "${id}_$name") else it }
        file.createNewFile()
        rows[id] = Row(id, video, file, map, kindOf(uri))
        return ContentUris.withAppendedId(if (kindOf(uri) == "file") uri else collectionOf(video), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val found = matching(uri, selection, selectionArgs)
        found.forEach { row -> values?.keySet()?.forEach { row.values[it] = values.get(it) } }
        return found.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val found = matching(uri, selection, selectionArgs)
        found.forEach { row ->
            row.file.delete()
            rows.remove(row.id)
        }
        return found.size
    }

    override fun getType(uri: Uri): String? {
        val id = idOf(uri) ?: return if (isVideo(uri)) "vnd.android.cursor.dir/video" else "vnd.android.cursor.dir/image"
        return rows[id]?.values?.get(MediaStore.MediaColumns.MIME_TYPE) as? String
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = idOf(uri)?.let { rows[it] }?.takeIf { it.kind == kindOf(uri) } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    // MediaStore.createDeleteRequest: a request whose intent names the items; nothing is deleted
    // until answerDeleteRequest grants it.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != MediaStore.CREATE_DELETE_REQUEST_CALL) return super.call(method, arg, extras)
        val clip = extras?.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData::class.java) ?: throw IllegalArgumentException("clip_data")
        val uris = ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri })
        val intent = Intent(ACTION_DELETE_REQUEST).putParcelableArrayListExtra(EXTRA_URIS, uris)
        val request = PendingIntent.getActivity(context, uris.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable(MediaStore.EXTRA_RESULT, request) }
    }

    /**
     * The user's answer to the last system request the activity launched: granting deletes the
     * named items, as the system does, then the activity receives RESULT_OK; else RESULT_CANCELED.
     */
    fun answerDeleteRequest(activity: ComponentActivity, grant: Boolean) {
        val request = shadowOf(activity).lastIntentSenderRequest ?: throw IllegalStateException("no request launched")
        val intent = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        if (grant) {
            intent.getParcelableArrayListExtra(EXTRA_URIS, Uri::class.java).orEmpty().forEach { delete(it, null, null) }
        }
        activity.activityResultRegistry.dispatchResult(request.requestCode, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    companion object {
        const val ACTION_DELETE_REQUEST = "com.android.providers.media.action.DELETE_REQUEST"
        private const val EXTRA_URIS = "uris"
        // As on a device, an id is never handed out twice, not even by a later stand-in of the process.
        private var nextId = 1L

        /** Registers a fresh stand-in for the "media" authority of this Robolectric application. */
        fun install(context: Context): MediaStoreStandIn {
            val provider = MediaStoreStandIn()
            provider.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider)
            return provider
        }

        /** Adds one finished photo or video with these bytes, as a camera app would. */
        fun addMedia(context: Context, video: Boolean, name: String, mimeType: String, bytes: ByteArray, dateAddedSeconds: Long): Uri {
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(MediaStore.MediaColumns.DATE_ADDED, dateAddedSeconds)
            }
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val uri = resolver.insert(collection, values) ?: throw IllegalStateException("insert failed")
            resolver.openOutputStream(uri, "w")!!.use { it.write(bytes) }
            return uri
        }
    }
}
