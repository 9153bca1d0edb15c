/*
 * Compose UI for photo slimming. A prepared batch is shown in a dialog that pairs each original
 * with its compressed copy, reports a check that runs again whenever the batch changes, and offers
 * check again, replace, and cancel batch. The batch and audit live in two MutableStates owned by
 * the caller, so tasks launched from here update them outside this dialog. Replace stays disabled
 * until the audit exists and reports safeToReplace. Tapping any row sets a local detail state,
 * which opens a second dialog with a larger image. Every row, including candidate and completed
 * rows, goes through one private row composable that loads its thumbnail on the IO dispatcher.
 */
package com.example.bestphotoframe.ui.phone

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingCandidate
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The prepared batch before its originals are replaced: each original beside its compressed copy
 * (tap to view), the read-only audit, and replace / check again / cancel the batch. Its buttons'
 * tasks run in the library's scope, which outlives this dialog.
 */
@Composable
internal fun PhonePhotoSlimmingPreviewUi(
    batch: PhotoSlimmingPreparedBatch,
    preparedSlimAudit: MutableState<PhotoSlimmingBatchAudit?>,
    preparedSlimBatch: MutableState<PhotoSlimmingPreparedBatch?>,
    slimmingManager: PhonePhotoSlimmingManager,
    snackbar: SnackbarHostState,
    scope: CoroutineScope,
    onConfirmReplace: () -> Unit,
) {
    val context = LocalContext.current
    // Null means no detail dialog. The tap handlers given to each row receive this state so they
    // can set it.
    val detailState = remember { mutableStateOf<SlimmingImageDetail?>(null) }
    // A null audit shows the checking text and keeps the replace button disabled.
    val audit = preparedSlimAudit.value
    // Keyed on batch, so the audit runs again when a different batch arrives. It runs in the
    // effect's own scope, so it is cancelled when this dialog leaves composition.
    LaunchedEffect(batch) { PreparedBatchAuditTask(batch, preparedSlimAudit, slimmingManager, preparedSlimBatch)(this) }
    // Closing keeps the staged batch and its record; only "cancel batch" removes the copies.
    AlertDialog(
        onDismissRequest = { preparedSlimBatch.value = null },
        title = { Text("压缩预览") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Byte counts become short human-readable sizes, giving a line shaped like "已准备 N
                // 张：12 MB → 3.4 MB".
                Text("已准备 ${batch.preparedCount} 张：" + Formatter.formatShortFileSize(context, batch.originalBytes) + " → " + Formatter.formatShortFileSize(context, batch.stagedBytes))
                Text(
                    when {
                        // The null case comes first, so later branches can read audit's fields
                        // without a null check.
                        audit == null -> "正在核验（不修改照片）…"
                        // If failureExamples is empty, the joined text is blank and the generic
                        // mismatch message is shown instead.
                        audit.safeToReplace -> "核验通过：${audit.inspectedCount} 张原图和压缩版都能打开"
                        else -> "核验未通过：" + audit.failureExamples.joinToString("；").ifBlank { "任务记录与照片不一致" }
                    },
                    color = if (audit?.safeToReplace == false) MaterialTheme.colorScheme.error else Color.Unspecified,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The list is typed as List<Any?>, so each element is cast back to
                // PhotoSlimmingPendingItem. Any other element type would throw here and in the key
                // lambda.
                val items: List<Any?> = batch.preparedItems
                // The height cap keeps a long batch scrolling inside the dialog instead of pushing
                // the buttons off screen.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Keys come from originalSourceKey, and LazyColumn requires them to be unique.
                    // Two items with the same source would crash the list.
                    items(
                        count = items.size,
                        key = PreparedDialogItemsKey({ (it as PhotoSlimmingPendingItem).originalSourceKey }, items),
                        contentType = PreparedDialogItemsContentType(PreparedDialogItemsNoKey, items),
                    ) { index ->
                        val item = items[index] as PhotoSlimmingPendingItem
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both halves get weight 1f, so original and copy share the row width
                            // equally. The stored URI strings are parsed on each composition.
                            Box(Modifier.weight(1f)) { SlimmingPhotoRow(Uri.parse(item.originalUri), "原图", Formatter.formatShortFileSize(context, item.originalSizeBytes), PreparedOriginalPreviewClick(item, detailState)) }
                            Box(Modifier.weight(1f)) { SlimmingPhotoRow(Uri.parse(item.stagedUri), "压缩后", Formatter.formatShortFileSize(context, item.stagedSizeBytes), PreparedStagedPreviewClick(item, detailState)) }
                        }
                    }
                }
                // This uses the caller's scope rather than the effect's, so a manual check keeps
                // running after the dialog closes.
                OutlinedButton(
                    onClick = { scope.launch { PreparedBatchAuditTask(batch, preparedSlimAudit, slimmingManager, preparedSlimBatch)(this) } },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsPhonePhotoSlimmingPreviewUiKt.checkAgainText,
                )
            }
        },
        confirmButton = {
            Button(onClick = onConfirmReplace, enabled = audit?.safeToReplace == true, content = ComposableSingletonsPhonePhotoSlimmingPreviewUiKt.confirmReplaceText)
        },
        dismissButton = {
            OutlinedButton(
                onClick = { scope.launch { PreparedBatchConfirmTask(batch, snackbar, context, preparedSlimAudit, slimmingManager, preparedSlimBatch)(this) } },
                content = ComposableSingletonsPhonePhotoSlimmingPreviewUiKt.previewCancelBatchText,
            )
        },
    )
    // Composed after the main dialog, so it appears on top of it. Dismissing it clears only the
    // detail, never the batch.
    detailState.value?.let { detail ->
        val uri = Uri.parse(detail.uri)
        // This requests 720 for the detail view, larger than the 160 used for row thumbnails.
        // Until loading finishes the bitmap is null, so the dialog shows only its title.
        val bitmap by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { MediaThumbnailCompat.load(context, uri, 720) } }
        AlertDialog(
            onDismissRequest = { detailState.value = null },
            title = { Text(detail.title) },
            text = { bitmap?.let { Image(it.asImageBitmap(), contentDescription = detail.title, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit) } },
            confirmButton = { Button(onClick = { detailState.value = null }, content = ComposableSingletonsPhonePhotoSlimmingPreviewUiKt.closePreviewText) },
        )
    }
}

/** Title of a preview: the original or its compressed copy, with the original's name. */
internal fun stringResourceValue(original: Boolean, displayName: String): String =
    (if (original) "原图" else "压缩后") + " · " + displayName

/** A photo chosen for slimming; tapping it shows the original. */
@Composable
internal fun OriginalCandidateRow(item: PhotoSlimmingCandidate, onClick: () -> Unit) {
    val context = LocalContext.current
    // The candidate's uri is already a Uri, so no parsing is needed, unlike the pending items.
    SlimmingPhotoRow(item.uri, item.displayName, Formatter.formatShortFileSize(context, item.sizeBytes), onClick)
}

/** A replaced photo: its compressed copy and the sizes before and after. */
@Composable
internal fun CompletedPhotoRow(item: PhotoSlimmingPendingItem, onClick: () -> Unit) {
    val context = LocalContext.current
    // The sizes before and after are joined with an arrow, for example "5 MB → 1.2 MB".
    val sizes = Formatter.formatShortFileSize(context, item.originalSizeBytes) + " → " + Formatter.formatShortFileSize(context, item.stagedSizeBytes)
    // The row shows the compressed copy's image but labels it with the original's display name.
    SlimmingPhotoRow(Uri.parse(item.stagedUri), item.originalDisplayName, sizes, onClick)
}

/**
 * Shared row used by every list here: a thumbnail box on the left, and the name and detail text
 * beside it. The whole row is clickable.
 */
@Composable
private fun SlimmingPhotoRow(uri: Uri, name: String, detail: String, onClick: () -> Unit) {
    val context = LocalContext.current
    // produceState is keyed on uri, so a recycled row with a new photo reloads its thumbnail. The
    // old bitmap is not kept for the new photo.
    val bitmap by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { MediaThumbnailCompat.load(context, uri, 160) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The grey square is a fixed placeholder shown until the bitmap arrives. Crop then fills
        // the whole 56dp square.
        Box(Modifier.size(56.dp).background(Color(0xFFE0E0E0))) {
            bitmap?.let { Image(it.asImageBitmap(), contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        // Weight 1f gives the text all the width left after the thumbnail.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
