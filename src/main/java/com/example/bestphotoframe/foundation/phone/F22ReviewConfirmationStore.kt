/*
 * Stores one JSON record of the user's review confirmation in an AtomicFile under the app's files
 * directory, and answers whether a given plan list still matches it. save writes schema 1, the
 * item count, a SHA-256 digest of the plans and a timestamp. matches compares only schema, count
 * and digest, and clear deletes the record. Every public method is synchronized on the instance,
 * so a read never sees a half-done save from another thread in the same process.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Persists the user's review confirmation. A stored confirmation is only valid for
 * the exact photo set (count and digest) it was saved for.
 */
internal class F22ReviewConfirmationStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.filesDir, "f22_review_confirmation_v1.json"))

    @Synchronized
    fun clear() {
        file.delete()
    }

    @Synchronized
    fun matches(items: List<F22PhotoPlan>): Boolean = runCatching {
        // A missing file means nothing was confirmed, so this returns false without opening it;
        // any read or JSON error also ends as false through getOrDefault.
        if (!file.baseFile.exists()) return@runCatching false
        val json = JSONObject(file.openRead().use { it.bufferedReader(Charsets.UTF_8).readText() })
        json.optInt("schema") == 1 &&
            json.optInt("count") == items.size &&
            json.optString("digest") == fingerprint(items)
    }.getOrDefault(false)

    @Synchronized
    fun save(items: List<F22PhotoPlan>) {
        val json = JSONObject()
        json.put("schema", 1)
        json.put("count", items.size)
        json.put("digest", fingerprint(items))
        json.put("savedAt", System.currentTimeMillis())
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        // If the write fails, failWrite discards the partial output so the previously saved file
        // stays intact, and the error is rethrown to the caller.
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun fingerprint(items: List<F22PhotoPlan>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting by sourceKey makes the digest independent of list order, so [B, A] and [A, B]
        // hash the same; sortedBy is stable, so items with equal keys keep their relative order.
        items.sortedBy { it.photo.sourceKey }.forEach { item ->
            digest.update(
                listOf(
                    item.photo.sourceKey,
                    item.photo.sizeBytes.toString(),
                    item.photo.dateModifiedEpochSeconds.toString(),
                    item.choice.name,
                    item.protected.toString(),
                    item.previousTransfer.toString(),
                ).joinToString("|").toByteArray(Charsets.UTF_8),
            )
            // A newline after each item keeps one item's last field from running into the next
            // item's first field.
            digest.update('\n'.code.toByte())
        }
        // Masking to 0..255 makes negative bytes print as two hex digits, so -1 becomes "ff"; the
        // result is always 64 hex characters.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
