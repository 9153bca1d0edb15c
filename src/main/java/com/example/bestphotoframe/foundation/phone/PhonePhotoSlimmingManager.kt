/*
 * Shrinks large JPEGs in the shared MediaStore image collection by re-encoding each one smaller
 * into a hidden pending row beside it, then publishing that row in place of the original once the
 * user has deleted the original through the system dialog. Callers load candidates, may estimate
 * or preview savings, call prepareBatch to write staged copies, pass the result to
 * createDeleteRequest, and afterwards call finalizePendingBatch or cancelPendingBatch. The pending
 * batch persisted in PhotoSlimmingStore links these steps. It is rewritten after each staged copy,
 * so recoverPendingBatch can settle a batch that was interrupted. Source keys, SHA-256 hashes of
 * URI, size and modification time, mark photos that were already slimmed, judged not worth
 * slimming or organized, so later scans skip them.
 */
package com.example.bestphotoframe.foundation.phone

import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Every method that scans, decodes or writes does blocking resolver and bitmap work on the calling
 * thread.
 */
class PhonePhotoSlimmingManager(context: Context) {
    private val appContext = context.applicationContext
    private val resolver = appContext.contentResolver
    private val store = PhotoSlimmingStore(appContext)

    /**
     * MediaStore.createDeleteRequest, which the replacement flow depends on, exists only from API
     * level 30 (R). Most public entry points return empty or zero results below it, and
     * prepareBatch throws.
     */
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun slimmedSourceKeys(): Set<String> = store.loadSlimmedKeys()

    /**
     * Rebuilds a batch from the persisted record so a UI can resume after a restart. The scan
     * counts of the original run are not stored, so attemptedCount is set to the item count and
     * skippedCount to zero.
     */
    fun pendingPreparedBatch(): PhotoSlimmingPreparedBatch? {
        val existing = store.loadPendingBatch() ?: return null
        return PhotoSlimmingPreparedBatch(
            preparedItems = existing.items,
            attemptedCount = existing.items.size,
            skippedCount = 0,
        )
    }

    /**
     * Performs no writes. An empty batch, or one whose items no longer equal the stored record
     * element by element, is reported as a mismatch before anything is decoded. Otherwise both the
     * original and the staged URI of every item are header-decoded. For example, 12 items with two
     * unreadable staged copies give slimmedReadableCount 10.
     */
    fun inspectPreparedBatchReadOnly(batch: PhotoSlimmingPreparedBatch): PhotoSlimmingBatchAudit {
        val current = store.loadPendingBatch()?.items.orEmpty()
        if (batch.preparedItems.isEmpty() || batch.preparedItems != current) {
            return PhotoSlimmingBatchAudit(
                inspectedCount = batch.preparedItems.size,
                originalReadableCount = 0,
                slimmedReadableCount = 0,
                taskRecordMatches = false,
                failureExamples = listOf("任务记录已变化，请勿继续替换"),
            )
        }
        var originalReadable = 0
        var slimmedReadable = 0
        val examples = mutableListOf<String>()
        batch.preparedItems.forEach { item ->
            val originalOk = canDecodeJpegReadOnly(Uri.parse(item.originalUri))
            val slimmedOk = canDecodeJpegReadOnly(Uri.parse(item.stagedUri))
            if (originalOk) originalReadable += 1
            if (slimmedOk) slimmedReadable += 1
            // Only the first five failing items become examples, but the counts cover every item.
            if ((!originalOk || !slimmedOk) && examples.size < 5) {
                val reasons = listOfNotNull(
                    "原图不可读".takeIf { !originalOk },
                    "压缩图不可读".takeIf { !slimmedOk },
                )
                examples += "${item.originalDisplayName}：${reasons.joinToString("、")}"
            }
        }
        return PhotoSlimmingBatchAudit(
            inspectedCount = batch.preparedItems.size,
            originalReadableCount = originalReadable,
            slimmedReadableCount = slimmedReadable,
            taskRecordMatches = true,
            failureExamples = examples,
        )
    }

    /**
     * A bounds-only decode reads the image header without allocating pixels. If the stream cannot
     * be opened or the data is not an image, the width or height stays non-positive and the result
     * is false. Thrown exceptions also map to false.
     */
    private fun canDecodeJpegReadOnly(uri: Uri): Boolean = runCatching {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        options.outWidth > 0 && options.outHeight > 0
    }.getOrDefault(false)

    fun unresolvedBatchCount(): Int = store.loadPendingBatch()?.items?.size ?: 0

    /**
     * Classifies each stored item by which rows still exist. If the original is gone and the stage
     * is present, the user deleted the original, so the stage is published. If both are present,
     * the deletion never happened and the stage is dropped. If both are gone, the item is counted
     * as missing and forgotten. Items whose publish fails stay in the record for a later attempt.
     */
    fun recoverPendingBatch(): PhotoSlimmingRecoverySummary {
        if (!isSupported()) return PhotoSlimmingRecoverySummary(0, 0, 0, 0L)
        val pending = store.loadPendingBatch() ?: run {
            // Even without a record, hidden stage rows are swept. prepareOne inserts a stage
            // before the record is saved, so an interruption at that point can leave one behind.
            cleanupOrphanStageRows()
            return PhotoSlimmingRecoverySummary(0, 0, 0, 0L)
        }
        val completedItems = mutableListOf<PhotoSlimmingPendingItem>()
        val retainedItems = mutableListOf<PhotoSlimmingPendingItem>()
        var missingCount = 0
        pending.items.forEach { item ->
            val originalExists = uriExists(Uri.parse(item.originalUri))
            val stageExists = uriExists(Uri.parse(item.stagedUri))
            when {
                !originalExists && stageExists -> completedItems += item
                originalExists && stageExists -> retainedItems += item
                !originalExists && !stageExists -> missingCount += 1
            }
        }
        // Deleting these stages cancels the replacement for photos whose originals survived. Their
        // count is reported as cancelledCount.
        retainedItems.forEach { item -> deleteOwnedStage(Uri.parse(item.stagedUri)) }
        val finalize = finalizeItems(completedItems)
        val result = finalize.result
        val remaining = finalize.unresolvedItems
        // The orphan sweep runs only after the record is cleared, because cleanupOrphanStageRows
        // spares every stage still listed in the record.
        if (remaining.isEmpty()) {
            store.clearPendingBatch()
            cleanupOrphanStageRows()
        } else {
            store.savePendingBatch(
                PhotoSlimmingPendingBatch(
                    createdAtEpochMillis = pending.createdAtEpochMillis,
                    items = remaining,
                )
            )
        }
        return PhotoSlimmingRecoverySummary(
            finalizedCount = result.completedCount,
            cancelledCount = retainedItems.size,
            missingBothCount = missingCount,
            releasedBytes = result.releasedBytes,
        )
    }

    /**
     * Returns the external images ordered largest first, after dropping pending rows, non-JPEGs,
     * files under MIN_SOURCE_BYTES, this manager's own stage rows, and any photo whose source key
     * is already slimmed, marked no-benefit or organized.
     */
    fun loadCandidates(): List<PhotoSlimmingCandidate> {
        if (!isSupported()) return emptyList()
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.IS_PENDING,
        )
        // The three key sets are loaded once, before the cursor loop, so each row check is a set
        // lookup.
        val slimmedKeys = store.loadSlimmedKeys()
        val noBenefitKeys = store.loadNoBenefitKeys()
        val organizedKeys = PhoneOrganizerStore(appContext).loadOrganizedKeys()
        val items = mutableListOf<PhotoSlimmingCandidate>()
        // A failing query yields an empty list instead of an exception.
        runCatching {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Images.Media.SIZE} DESC",
            )
        }.getOrNull()?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)
            val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val takenIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val modifiedIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            val pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)
            val pendingIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIndex)
                // A null display name becomes empty here and is replaced by photo_<id>.jpg when
                // the candidate is built.
                val displayName = cursor.getString(nameIndex).orEmpty()
                val mimeType = cursor.getString(mimeIndex).orEmpty().lowercase()
                val sizeBytes = cursor.getLong(sizeIndex)
                val dateTakenMillis = cursor.getLong(takenIndex)
                val dateModifiedSeconds = cursor.getLong(modifiedIndex)
                val relativePath = cursor.getString(pathIndex)
                val isPending = cursor.getInt(pendingIndex) != 0
                if (isPending) continue
                if (!isSupportedJpeg(mimeType, displayName)) continue
                if (sizeBytes < MIN_SOURCE_BYTES) continue
                // Stage rows carry STAGE_PREFIX until finalizeItems renames them, so this excludes
                // copies that were staged but never published.
                if (displayName.startsWith(STAGE_PREFIX)) continue
                val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                // The key changes whenever size or modification time changes, so an edited photo
                // gets a new key and is considered again.
                val sourceKey = sourceKey(contentUri, sizeBytes, dateModifiedSeconds)
                if (sourceKey in slimmedKeys) continue
                if (sourceKey in noBenefitKeys) continue
                if (sourceKey in organizedKeys) continue
                items += PhotoSlimmingCandidate(
                    id = id,
                    uri = contentUri,
                    displayName = displayName.ifBlank { "photo_$id.jpg" },
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    dateTakenMillis = dateTakenMillis,
                    dateModifiedEpochSeconds = dateModifiedSeconds,
                    relativePath = relativePath,
                    sourceKey = sourceKey,
                )
            }
        }
        return items
    }

    /**
     * Re-encodes up to SAMPLE_COUNT evenly spread candidates in memory and scales their
     * compression ratio to the full total. For example, 80 MB of samples that compress to 24 MB
     * give a ratio of 0.3, so 1,000 MB of candidates is estimated at 300 MB slimmed and 700 MB
     * saved.
     */
    fun estimate(candidates: List<PhotoSlimmingCandidate>): PhotoSlimmingEstimate {
        val totalCandidateBytes = candidates.fold(0L) { acc, candidate -> acc + candidate.sizeBytes }
        if (candidates.isEmpty() || totalCandidateBytes <= 0L) {
            return PhotoSlimmingEstimate(
                candidateCount = candidates.size,
                totalCandidateBytes = totalCandidateBytes,
                sampledCount = 0,
                estimatedSlimmedBytes = totalCandidateBytes,
                estimatedSavingsBytes = 0L,
            )
        }
        // Candidates from loadCandidates are ordered by size, so evenly spaced samples span the
        // whole size range.
        val samples = evenlySample(candidates, SAMPLE_COUNT)
        var sampledOriginalBytes = 0L
        var sampledEstimatedBytes = 0L
        var sampledCount = 0
        samples.forEach { candidate ->
            val estimated = sampleCompressedSize(candidate)
            // Samples that cannot be read or are special JPEGs are left out of both sums rather
            // than counted as zero.
            if (estimated != null) {
                sampledOriginalBytes += candidate.sizeBytes
                sampledEstimatedBytes += estimated
                sampledCount += 1
            }
        }
        if (sampledCount == 0 || sampledOriginalBytes <= 0L) {
            return PhotoSlimmingEstimate(
                candidateCount = candidates.size,
                totalCandidateBytes = totalCandidateBytes,
                sampledCount = 0,
                estimatedSlimmedBytes = totalCandidateBytes,
                estimatedSavingsBytes = 0L,
            )
        }
        // The clamp keeps the estimate from exceeding the original total and from claiming more
        // than 95 percent savings.
        val ratio = (sampledEstimatedBytes.toDouble() / sampledOriginalBytes.toDouble()).coerceIn(0.05, 1.0)
        // roundToIntSafe returns a Long and maps a non-finite product to zero.
        val estimatedSlimmedTotal = (totalCandidateBytes * ratio).roundToIntSafe().coerceAtLeast(0L)
        val estimatedSavings = (totalCandidateBytes - estimatedSlimmedTotal).coerceAtLeast(0L)
        return PhotoSlimmingEstimate(
            candidateCount = candidates.size,
            totalCandidateBytes = totalCandidateBytes,
            sampledCount = sampledCount,
            estimatedSlimmedBytes = estimatedSlimmedTotal,
            estimatedSavingsBytes = estimatedSavings,
        )
    }

    /**
     * Picks up to MAX_BATCH_SIZE of the largest candidates without decoding anything.
     */
    fun defaultBatch(candidates: List<PhotoSlimmingCandidate>): List<PhotoSlimmingCandidate> {
        return candidates.sortedByDescending { it.sizeBytes }.take(MAX_BATCH_SIZE)
    }

    /**
     * Trial-compresses, in memory, up to MAX_PREPARE_SCAN_SIZE of the largest candidates and keeps
     * those that would shrink enough, stopping selection at MAX_BATCH_SIZE or at the candidate
     * count.
     */
    fun selectPreviewCandidates(
        candidates: List<PhotoSlimmingCandidate>,
        onProgress: (checked: Int, total: Int) -> Unit = { _, _ -> },
    ): List<PhotoSlimmingCandidate> {
        if (!isSupported() || candidates.isEmpty()) return emptyList()
        val scanLimit = candidates.sortedByDescending { it.sizeBytes }.take(MAX_PREPARE_SCAN_SIZE)
        val targetSize = minOf(MAX_BATCH_SIZE, candidates.size)
        val selected = mutableListOf<PhotoSlimmingCandidate>()
        val rejectedOrUnknown = mutableSetOf<String>()
        scanLimit.forEachIndexed { index, candidate ->
            if (selected.size >= targetSize) return@forEachIndexed
            val estimatedBytes = sampleCompressedSize(candidate)
            // A candidate qualifies only if its estimate is below 95 percent of its size. A
            // 4,000,000-byte photo must compress under 3,800,000 bytes.
            when {
                estimatedBytes != null &&
                    estimatedBytes > 0L &&
                    estimatedBytes < (candidate.sizeBytes * MIN_SAVING_RATIO).toLong() -> {
                    selected += candidate
                }
                // A positive estimate that is not small enough is recorded as no-benefit. A null
                // estimate, from an unreadable or special file, matches neither branch, so that
                // photo is tried again in a later scan.
                estimatedBytes != null && estimatedBytes > 0L -> {
                    rejectedOrUnknown += candidate.sourceKey
                }
            }
            onProgress(index + 1, scanLimit.size)
        }
        // Persisted so that loadCandidates drops these photos from future scans.
        store.addNoBenefitKeys(rejectedOrUnknown)
        return selected
    }

    /**
     * Writes real staged copies for the largest candidates and saves the pending record after each
     * one. An interruption therefore leaves a record listing every staged row. The loop stops at
     * the batch target, when shouldContinue returns false, at MAX_STAGED_BYTES of staged data, or
     * when free space runs short.
     */
    fun prepareBatch(
        candidates: List<PhotoSlimmingCandidate>,
        shouldContinue: () -> Boolean = { true },
        onDetailedProgress: (checked: Int, totalChecked: Int, selected: Int) -> Unit = { _, _, _ -> },
        onProgress: (processed: Int, total: Int) -> Unit = { _, _ -> },
    ): PhotoSlimmingPreparedBatch {
        if (!isSupported()) throw IllegalArgumentException("photo_slimming_requires_android_11")
        // An existing record is never overwritten. It still awaits deletion and finalization, so
        // this returns an empty batch.
        if (store.loadPendingBatch() != null) return PhotoSlimmingPreparedBatch(emptyList(), 0, 0)
        val scanLimit = candidates.sortedByDescending { it.sizeBytes }.take(MAX_PREPARE_SCAN_SIZE)
        val targetSize = minOf(MAX_BATCH_SIZE, candidates.size)
        val preparedItems = mutableListOf<PhotoSlimmingPendingItem>()
        val rejectedOrUnknown = mutableSetOf<String>()
        var checked = 0
        var skipped = 0
        var stagedBytes = 0L
        for (candidate in scanLimit) {
            if (preparedItems.size >= targetSize || !shouldContinue() || stagedBytes >= MAX_STAGED_BYTES) break
            // Keep a safety margin of free shared storage for the next staged copy.
            val expectedStage = minOf(candidate.sizeBytes, MAX_STAGED_BYTES - stagedBytes)
            if (availableSharedBytes() < expectedStage + MIN_FREE_SPACE_BYTES) break
            checked += 1
            val prepared = prepareOne(candidate, rejectedOrUnknown)
            if (prepared != null) {
                // This rechecks against the actual staged size. An overshoot deletes this stage
                // and stops the loop, and the stages already recorded are kept.
                if (stagedBytes + prepared.stagedSizeBytes > MAX_STAGED_BYTES || availableSharedBytes() < MIN_FREE_SPACE_BYTES) {
                    deleteOwnedStage(Uri.parse(prepared.stagedUri))
                    break
                }
                stagedBytes += prepared.stagedSizeBytes
                preparedItems += prepared
                store.savePendingBatch(
                    PhotoSlimmingPendingBatch(
                        createdAtEpochMillis = System.currentTimeMillis(),
                        items = preparedItems.toList(),
                    )
                )
            } else {
                skipped += 1
            }
            // This reports prepared items against the target, while onDetailedProgress reports
            // checked candidates against the scan limit.
            onProgress(minOf(preparedItems.size, targetSize), targetSize)
            onDetailedProgress(checked, scanLimit.size, preparedItems.size)
        }
        store.addNoBenefitKeys(rejectedOrUnknown)
        if (preparedItems.isEmpty()) store.clearPendingBatch()
        return PhotoSlimmingPreparedBatch(
            preparedItems = preparedItems,
            attemptedCount = checked,
            skippedCount = skipped,
        )
    }

    /**
     * Reports free bytes on primary shared storage. A failure reports zero, which makes
     * prepareBatch stop instead of writing.
     */
    private fun availableSharedBytes(): Long {
        return runCatching {
            StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes
        }.getOrDefault(0L)
    }

    /**
     * The PendingIntent opens the system confirmation for deleting the originals. The outcome is
     * never read here: finalize and recovery infer it from which rows still exist.
     */
    fun createDeleteRequest(preparedBatch: PhotoSlimmingPreparedBatch): PendingIntent? {
        if (!isSupported() || preparedBatch.preparedItems.isEmpty()) return null
        val uris = preparedBatch.preparedItems.map { Uri.parse(it.originalUri) }
        return MediaStore.createDeleteRequest(resolver, uris)
    }

    /**
     * Drops the stages of items whose originals still exist. Items whose original is already gone
     * stay in the record, because the staged copy is then the only remaining copy. Returns the
     * number of stage rows actually deleted.
     */
    fun cancelPendingBatch(): Int {
        val pending = store.loadPendingBatch() ?: return 0
        var cleaned = 0
        val unresolved = mutableListOf<PhotoSlimmingPendingItem>()
        pending.items.forEach { item ->
            val originalExists = uriExists(Uri.parse(item.originalUri))
            if (originalExists) {
                if (deleteOwnedStage(Uri.parse(item.stagedUri))) cleaned += 1
            } else {
                unresolved += item
            }
        }
        if (unresolved.isEmpty()) {
            store.clearPendingBatch()
            cleanupOrphanStageRows()
        } else {
            store.savePendingBatch(
                PhotoSlimmingPendingBatch(
                    createdAtEpochMillis = pending.createdAtEpochMillis,
                    items = unresolved,
                )
            )
        }
        return cleaned
    }

    /**
     * Checks the original first. A surviving original means the deletion was declined or failed,
     * so its stage is discarded. Otherwise the stage is published. If neither row exists, the item
     * stays recorded as unresolved, whereas recoverPendingBatch drops such items.
     */
    fun finalizePendingBatch(): PhotoSlimmingResult {
        val pending = store.loadPendingBatch() ?: return PhotoSlimmingResult(0, 0, 0L, 0L, 0L)
        val completedItems = mutableListOf<PhotoSlimmingPendingItem>()
        val retainedItems = mutableListOf<PhotoSlimmingPendingItem>()
        val unresolvedItems = mutableListOf<PhotoSlimmingPendingItem>()
        pending.items.forEach { item ->
            val originalUri = Uri.parse(item.originalUri)
            when {
                uriExists(originalUri) -> retainedItems += item
                uriExists(Uri.parse(item.stagedUri)) -> completedItems += item
                else -> {
                    unresolvedItems += item
                }
            }
        }
        retainedItems.forEach { item -> deleteOwnedStage(Uri.parse(item.stagedUri)) }
        val (result, unreplaced) = finalizeItems(completedItems)
        val remaining = unreplaced + unresolvedItems
        if (remaining.isEmpty()) {
            store.clearPendingBatch()
            cleanupOrphanStageRows()
        } else {
            store.savePendingBatch(
                PhotoSlimmingPendingBatch(
                    createdAtEpochMillis = pending.createdAtEpochMillis,
                    items = remaining,
                )
            )
        }
        // skippedCount covers both failed publishes and items whose originals survived.
        return result.copy(skippedCount = result.skippedCount + retainedItems.size)
    }

    /**
     * Publishes each stage by renaming it to the original's name and clearing IS_PENDING, then
     * re-keys the published row. Transfer history and organized state are carried over to the new
     * key. Items whose update or size query fails are returned as unreplaced so callers keep them
     * in the record.
     */
    private fun finalizeItems(items: List<PhotoSlimmingPendingItem>): PhotoSlimmingFinalizeOutcome {
        if (items.isEmpty()) {
            return PhotoSlimmingFinalizeOutcome(PhotoSlimmingResult(0, 0, 0L, 0L, 0L), emptyList())
        }
        val history = TransferHistoryRepository(appContext)
        val transferRecords = history.records.value
        val organizerStore = PhoneOrganizerStore(appContext)
        val organizedKeys = organizerStore.loadOrganizedKeys()
        val finalized = mutableSetOf<String>()
        val organizedSourceKeys = mutableSetOf<String>()
        val unreplaced = mutableListOf<PhotoSlimmingPendingItem>()
        var replacedCount = 0
        var skippedCount = 0
        var originalBytesTotal = 0L
        var slimmedBytesTotal = 0L
        items.forEach { item ->
            val stagedUri = Uri.parse(item.stagedUri)
            // Publishing the staged row under the original name and dates completes the replacement.
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, item.originalDisplayName)
                // Clearing IS_PENDING makes the row visible to other apps and to MediaStore
                // queries, including loadCandidates.
                put(MediaStore.Images.Media.IS_PENDING, 0)
                if (item.dateTakenMillis > 0L) put(MediaStore.Images.Media.DATE_TAKEN, item.dateTakenMillis)
                if (item.originalDateModifiedEpochSeconds > 0L) {
                    put(MediaStore.Images.Media.DATE_MODIFIED, item.originalDateModifiedEpochSeconds)
                }
            }
            // An update that throws is treated as zero updated rows.
            val updated = runCatching { resolver.update(stagedUri, values, null, null) }.getOrDefault(0)
            if (updated <= 0) {
                skippedCount += 1
                unreplaced += item
                return@forEach
            }
            // Size and modification time are read from the published row, the same kinds of inputs
            // loadCandidates hashes, so later scans recognize the slimmed copy by its key.
            val stagedStats = querySizeAndModified(stagedUri)
            if (stagedStats == null || stagedStats.first <= 0L) {
                skippedCount += 1
                unreplaced += item
                return@forEach
            }
            val (slimmedBytes, slimmedDateModified) = stagedStats
            val slimmedKey = sourceKey(stagedUri, slimmedBytes, slimmedDateModified)
            // Every transfer record of the original key is duplicated under the new key for the
            // same frame device, with the slimmed size.
            transferRecords
                .filter { it.sourceKey == item.originalSourceKey }
                .forEach { record ->
                    history.markTransferred(
                        frameDeviceId = record.frameDeviceId,
                        sourceKey = slimmedKey,
                        displayName = item.originalDisplayName,
                        sizeBytes = stagedStats.first,
                    )
                }
            if (item.originalSourceKey in organizedKeys) {
                organizerStore.markOrganized(listOf(slimmedKey))
            }
            finalized += slimmedKey
            // This collects every finalized item's original key, whether or not it was organized,
            // and passes all of them to clearForSourceKeys after the loop.
            organizedSourceKeys += item.originalSourceKey
            replacedCount += 1
            originalBytesTotal += item.originalSizeBytes
            slimmedBytesTotal += stagedStats.first
        }
        if (finalized.isNotEmpty()) store.addSlimmedKeys(finalized)
        if (organizedSourceKeys.isNotEmpty()) organizerStore.clearForSourceKeys(organizedSourceKeys)
        // History is refreshed once, after all markTransferred calls, rather than per item.
        history.refresh()
        // For example, originals of 30 MB that publish as 9 MB report 21 MB released. The coercion
        // keeps the value from going negative.
        val savedBytes = (originalBytesTotal - slimmedBytesTotal).coerceAtLeast(0L)
        return PhotoSlimmingFinalizeOutcome(
            result = PhotoSlimmingResult(
                completedCount = replacedCount,
                skippedCount = skippedCount,
                originalBytes = originalBytesTotal,
                slimmedBytes = slimmedBytesTotal,
                releasedBytes = savedBytes,
            ),
            unresolvedItems = unreplaced,
        )
    }

    /**
     * Stages one candidate and returns null on any failure. The source key goes into
     * rejectedOrUnknown only for special JPEGs or insufficient shrinkage. Read, decode and write
     * failures leave the key out, so the photo is retried later. Every failure after the insert
     * deletes the inserted row.
     */
    private fun prepareOne(
        candidate: PhotoSlimmingCandidate,
        rejectedOrUnknown: MutableSet<String>,
    ): PhotoSlimmingPendingItem? {
        val sourceExif = readExif(candidate.uri) ?: return null
        if (isSpecialJpeg(sourceExif)) {
            rejectedOrUnknown += candidate.sourceKey
            return null
        }
        val bitmap = loadSlimmedBitmap(candidate.uri, sourceExif) ?: return null
        val insertedUri = try {
            val values = ContentValues().apply {
                put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    "$STAGE_PREFIX${candidate.id}_${System.nanoTime()}.jpg",
                )
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // Staging in the original's folder leaves the published copy in the same album.
                put(MediaStore.Images.Media.RELATIVE_PATH, normalizedRelativePath(candidate.relativePath))
                // The pending flag hides the row from other apps until finalizeItems publishes it.
                put(MediaStore.Images.Media.IS_PENDING, 1)
                if (candidate.dateTakenMillis > 0L) put(MediaStore.Images.Media.DATE_TAKEN, candidate.dateTakenMillis)
            }
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (_: Exception) {
            null
        } ?: run {
            // The bitmap is recycled here because no write will follow.
            bitmap.recycle()
            return null
        }
        // A null output stream or a false result from compress both count as a failed write. The
        // finally block recycles the bitmap in every case.
        val wrote = try {
            resolver.openOutputStream(insertedUri, "w")?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            } ?: false
        } catch (_: Exception) {
            false
        } finally {
            bitmap.recycle()
        }
        if (!wrote) {
            deleteOwnedStage(insertedUri)
            return null
        }
        // EXIF is copied only after the pixels are written, and copy errors are ignored.
        copyExifAttributes(sourceExif, insertedUri)
        // Size is read after the EXIF save because rewriting the metadata changes the file length.
        val stagedStats = querySizeAndModified(insertedUri)
        if (!verifyDecodable(insertedUri)) {
            deleteOwnedStage(insertedUri)
            return null
        }
        val stagedSize = stagedStats?.first ?: 0L
        // A 5,000,000-byte original needs a stage under 4,750,000 bytes.
        val beneficial = stagedSize > 0L && stagedSize < (candidate.sizeBytes * MIN_SAVING_RATIO).toLong()
        if (!beneficial) {
            deleteOwnedStage(insertedUri)
            // A zero size means the size is unknown, so the photo is not marked as no-benefit.
            if (stagedSize > 0L) {
                rejectedOrUnknown += candidate.sourceKey
            }
            return null
        }
        return PhotoSlimmingPendingItem(
            originalUri = candidate.uri.toString(),
            originalSourceKey = candidate.sourceKey,
            originalDisplayName = candidate.displayName,
            originalSizeBytes = candidate.sizeBytes,
            originalDateModifiedEpochSeconds = candidate.dateModifiedEpochSeconds,
            dateTakenMillis = candidate.dateTakenMillis,
            stagedUri = insertedUri.toString(),
            stagedSizeBytes = stagedSize,
        )
    }

    /**
     * Runs the same decode, resize and quality pipeline as prepareOne but into a memory buffer,
     * with no MediaStore writes. No EXIF is added here, so the result is the pixel payload only.
     */
    private fun sampleCompressedSize(candidate: PhotoSlimmingCandidate): Long? {
        val sourceExif = readExif(candidate.uri) ?: return null
        if (isSpecialJpeg(sourceExif)) return null
        val bitmap = loadSlimmedBitmap(candidate.uri, sourceExif) ?: return null
        return try {
            val buffer = ByteArrayOutputStream()
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, buffer)) {
                buffer.size().toLong()
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            bitmap.recycle()
        }
    }

    /**
     * Reads the bounds, decodes at a power-of-two subsample, applies the EXIF orientation, then
     * scales exactly to TARGET_LONG_EDGE_PX. For example, 8000x6000 gives sampleSize 2 (4000 is at
     * least 3264, but 2000 is not), decodes at about 4000x3000, then scales by 0.816 to 3264x2448.
     * Images already under the target keep their size and are only re-encoded.
     */
    private fun loadSlimmedBitmap(uri: Uri, exif: ExifInterface): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching {
            resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Largest power-of-two subsample that still keeps the long edge at or above the target.
        var sampleSize = 1
        val maxDimension = max(bounds.outWidth, bounds.outHeight)
        // The cap of 32 bounds the subsample even for very large images.
        while (sampleSize < 32 && maxDimension / (sampleSize * 2) >= TARGET_LONG_EDGE_PX) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decoded)
            }
        }.getOrNull() ?: return null
        val oriented = applyExifOrientation(bitmap, exif)
        // applyExifOrientation returns the same instance when no transform applies or the
        // transform fails, so only a new rotated bitmap frees the decoded one.
        if (oriented !== bitmap) bitmap.recycle()
        // The long-edge check runs after orientation, since 90 and 270 degree rotations swap width
        // and height.
        val finalBitmap = if (max(oriented.width, oriented.height) > TARGET_LONG_EDGE_PX) {
            val ratio = TARGET_LONG_EDGE_PX.toFloat() / max(oriented.width, oriented.height).toFloat()
            val width = (oriented.width * ratio).roundToInt().coerceAtLeast(1)
            val height = (oriented.height * ratio).roundToInt().coerceAtLeast(1)
            // createScaledBitmap can return its input when the size is unchanged, hence the
            // identity check before recycling.
            Bitmap.createScaledBitmap(oriented, width, height, true).also { scaled ->
                if (scaled !== oriented) oriented.recycle()
            }
        } else {
            oriented
        }
        return finalBitmap
    }

    /**
     * Maps each EXIF orientation to a rotation and/or mirror matrix and renders a filtered copy.
     * Unknown or normal orientations, and any failure while creating the bitmap, return the input
     * unchanged.
     */
    private fun applyExifOrientation(bitmap: Bitmap, exif: ExifInterface): Bitmap {
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrElse { bitmap }
    }

    /**
     * Each call opens a fresh stream. Callers treat null as unreadable and skip the photo.
     */
    private fun readExif(uri: Uri): ExifInterface? {
        return runCatching {
            resolver.openInputStream(uri)?.use { input -> ExifInterface(input) }
        }.getOrNull()
    }

    // Motion photos and gain-map HDR images carry extra data that re-encoding would drop.
    private fun isSpecialJpeg(exif: ExifInterface): Boolean {
        // Lowercasing makes the marker search case-insensitive. Missing XMP becomes an empty
        // string, which is not special.
        val xmp = runCatching {
            exif.getAttribute(ExifInterface.TAG_XMP)
        }.getOrNull().orEmpty().lowercase()
        return xmp.contains("motionphoto") ||
            xmp.contains("microvideo") ||
            xmp.contains("hdrgm:") ||
            xmp.contains("gainmap")
    }

    /**
     * Writes through a read-write descriptor on the staged row. Only the listed tags that exist in
     * the source are copied. Any failure silently leaves the copy without EXIF.
     */
    private fun copyExifAttributes(sourceExif: ExifInterface, outputUri: Uri) {
        runCatching {
            resolver.openFileDescriptor(outputUri, "rw")?.use { descriptor ->
                val targetExif = ExifInterface(descriptor.fileDescriptor)
                EXIF_TAGS_TO_COPY.forEach { tag ->
                    sourceExif.getAttribute(tag)?.let { value ->
                        targetExif.setAttribute(tag, value)
                    }
                }
                // The pixels were already rotated in loadSlimmedBitmap, so keeping the source
                // orientation would make viewers rotate the image twice.
                targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                targetExif.saveAttributes()
            }
        }
    }

    /**
     * A header-only decode of the written stage. An exception or non-positive bounds make
     * prepareOne discard the stage.
     */
    private fun verifyDecodable(uri: Uri): Boolean {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching {
            resolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }.getOrElse {
            return false
        }
        return options.outWidth > 0 && options.outHeight > 0
    }

    /**
     * Returns size and modification seconds, preferring the descriptor's statSize over the SIZE
     * column when it is positive. Returns null when no row exists or any step throws.
     */
    private fun querySizeAndModified(uri: Uri): Pair<Long, Long>? {
        val projection = arrayOf(
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED,
        )
        return runCatching {
            resolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val indexSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                val indexModified = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                val size = cursor.getLong(indexSize)
                val fileDescriptorSize = queryFileDescriptorSize(uri)
                val verifiedSize = if (fileDescriptorSize > 0L) fileDescriptorSize else size
                Pair(verifiedSize, cursor.getLong(indexModified))
            }
        }.getOrNull()
    }

    /**
     * Returns zero on failure, which makes the caller fall back to the SIZE column.
     */
    private fun queryFileDescriptorSize(uri: Uri): Long {
        return runCatching {
            resolver.openFileDescriptor(uri, "r")?.use { descriptor -> descriptor.statSize }
        }.getOrNull() ?: 0L
    }

    /**
     * Any query error counts as absent, so callers classify that row as a deleted original or a
     * missing stage.
     */
    private fun uriExists(uri: Uri): Boolean {
        return runCatching {
            resolver.query(uri, arrayOf(MediaStore.Images.Media._ID), null, null, null)?.use { cursor ->
                cursor.moveToFirst()
            } ?: false
        }.getOrDefault(false)
    }

    /**
     * True only when at least one row was deleted. Errors give false.
     */
    private fun deleteOwnedStage(uri: Uri): Boolean = runCatching {
        resolver.delete(uri, null, null) > 0
    }.getOrDefault(false)

    /**
     * Deletes hidden pending rows whose names start with the stage prefix, sparing those listed in
     * the current record. The LIKE pattern is the STAGE_PREFIX value followed by %.
     */
    private fun cleanupOrphanStageRows() {
        if (!isSupported()) return
        val knownStages = store.loadPendingBatch()?.items?.map { it.stagedUri }?.toHashSet().orEmpty()
        runCatching {
            resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media._ID),
                "${MediaStore.Images.Media.DISPLAY_NAME} LIKE ? AND ${MediaStore.Images.Media.IS_PENDING} = 1",
                arrayOf(".bpf_slim_stage_%"),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0))
                    if (uri.toString() !in knownStages) deleteOwnedStage(uri)
                }
            }
        }
    }

    /**
     * Trims the path and guarantees a trailing slash, so DCIM/Camera becomes DCIM/Camera/. A blank
     * or missing path falls back to a fixed folder under Pictures.
     */
    private fun normalizedRelativePath(path: String?): String {
        val value = path?.trim().orEmpty()
        if (value.isBlank()) return "Pictures/BestPhotoFrame/Slimmed/"
        return if (value.endsWith('/')) value else "$value/"
    }

    /**
     * The MIME type arrives lowercased from loadCandidates. When it is not image/jpeg, the file
     * extension decides.
     */
    private fun isSupportedJpeg(mimeType: String, displayName: String): Boolean {
        if (mimeType == "image/jpeg") return true
        val lower = displayName.lowercase()
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg")
    }

    /**
     * The fields are joined with a fixed version tag and | separators, then hashed with SHA-256
     * into 64 lowercase hex characters.
     */
    private fun sourceKey(uri: Uri, sizeBytes: Long, dateModifiedSeconds: Long): String {
        val raw = listOf(
            "BPF-PHONE-MEDIA-V1",
            uri.toString(),
            sizeBytes.toString(),
            dateModifiedSeconds.toString(),
        ).joinToString(separator = "|")
        val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(StandardCharsets.UTF_8))
        // Each byte is masked to its unsigned value before formatting as two hex digits.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    /**
     * Picks targetCount indices spread from the first item to the last, inclusive. With 101 items
     * and a target of 20, index i maps to round(i*100/19), giving 0, 5, 11, 16 and so on up to
     * 100.
     */
    private fun <T> evenlySample(items: List<T>, targetCount: Int): List<T> {
        if (items.size <= targetCount) return items
        val result = ArrayList<T>(targetCount)
        val last = items.lastIndex.toDouble()
        for (index in 0 until targetCount) {
            val sourceIndex = (index * last / (targetCount - 1)).roundToInt().coerceIn(0, items.lastIndex)
            result += items[sourceIndex]
        }
        return result.distinct()
    }

    /**
     * Returns a Long despite the name. NaN and infinite values become zero.
     */
    private fun Double.roundToIntSafe(): Long {
        if (!this.isFinite()) return 0L
        return kotlin.math.round(this).toLong()
    }

    companion object {
        /**
         * The per-batch item limit, public so callers can show it.
         */
        const val MAX_BATCH_SIZE = 300
        private const val MAX_PREPARE_SCAN_SIZE = 1000
        /**
         * At most 512 MiB of staged copies may exist at once.
         */
        private const val MAX_STAGED_BYTES = 512L * 1024L * 1024L
        /**
         * Free space that must remain on shared storage after each staged copy.
         */
        private const val MIN_FREE_SPACE_BYTES = 256L * 1024L * 1024L
        private const val SAMPLE_COUNT = 20
        /**
         * A copy must be under 95 percent of the original's size to be kept.
         */
        private const val MIN_SAVING_RATIO = 0.95
        /**
         * Photos under 512 KiB are never candidates.
         */
        private const val MIN_SOURCE_BYTES = 512L * 1024L
        private const val TARGET_LONG_EDGE_PX = 3264
        private const val JPEG_QUALITY = 82
        /**
         * The leading dot and this prefix are what loadCandidates and cleanupOrphanStageRows use
         * to recognize unpublished stages.
         */
        private const val STAGE_PREFIX = ".bpf_slim_stage_"
        /**
         * Orientation is left out because copyExifAttributes forces it to normal after the pixels
         * are rotated.
         */
        private val EXIF_TAGS_TO_COPY = listOf(
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_ISO_SPEED_RATINGS,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_SOFTWARE,
            ExifInterface.TAG_USER_COMMENT,
        )
    }
}
