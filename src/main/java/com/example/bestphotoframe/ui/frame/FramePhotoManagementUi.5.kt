package com.example.bestphotoframe.ui.frame

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ManagedReviewCard(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    reviewManager: FrameReviewManager,
    organizationRepository: PhotoOrganizationRepository,
) {
    // Each flag is keyed by mediaId, so when this card is reused for a different item its dialogs,
    // draft and loaded note start fresh instead of carrying over.
    val showConfirm = remember(item.mediaId) { mutableStateOf(false) }
    val showNoteEditor = remember(item.mediaId) { mutableStateOf(false) }
    val showVideo = remember(item.mediaId) { mutableStateOf(false) }
    val loadedNote = remember(item.mediaId) { mutableStateOf<String?>(null) }
    val noteDraft = remember(item.mediaId) { mutableStateOf("") }
    val noteSaved = remember(item.mediaId) { mutableStateOf(false) }
    val saving = remember(item.mediaId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Collected only to restart the note load below whenever organization data changes elsewhere.
    val organizationGeneration by PhotoOrganizationRepository.generation.collectAsState()

    // Reload the note whenever the item or the organization data changes.
    LaunchedEffect(item.mediaId, organizationGeneration) {
        // The note is read off the main thread. Null means the item has no note, which the card
        // shows as the "no record" text.
        loadedNote.value = withContext(Dispatchers.IO) { organizationRepository.loadNote(item) }
    }

    if (showVideo.value) {
        FrameVideoPlayerDialog(
            item = item,
            onDismiss = { showVideo.value = false },
        )
    }

    if (showConfirm.value) {
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        reviewManager.confirm(item)
                        showConfirm.value = false
                    },
                ) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("取消") } },
            title = { Text("确认回钙") },
            text = {
                Text("确认后这张照片会从待复核列表中消失，你可以继续把它编辑成有记录值的片子，但它本身不会再回到回钙列表。")
            },
        )
    }

    if (showNoteEditor.value) {
        AlertDialog(
            onDismissRequest = { if (!noteSaved.value) showNoteEditor.value = false },
            confirmButton = {
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        saving.value = true
                        scope.launch(Dispatchers.IO) {
                            organizationRepository.saveNote(item, noteDraft.value)
                            // Compose state is updated back on the main thread after the IO write.
                            withContext(Dispatchers.Main) {
                                saving.value = false
                                // The saved text is shown on the card at once rather than waiting
                                // for a reload. The noteSaved flag swaps the text field for the
                                // success message.
                                loadedNote.value = noteDraft.value
                                noteSaved.value = true
                            }
                        }
                    },
                ) { Text("保存") }
            },
            dismissButton = {
                TextButton(onClick = { showNoteEditor.value = false }) {
                    Text(if (noteSaved.value) "继续编辑" else "取消")
                }
            },
            title = { Text("Edit Note") },
            text = {
                if (noteSaved.value) {
                    Text("保存成功！", style = MaterialTheme.typography.bodyMedium)
                } else {
                    OutlinedTextField(
                        value = noteDraft.value,
                        onValueChange = { noteDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") },
                        minLines = 4,
                    )
                }
            },
        )
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        val context = LocalContext.current
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = item.albumName in setOf("Videos", "Captures")) { showVideo.value = true },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = item.filePath,
                    contentDescription = item.albumName,
                    modifier = Modifier
                        .size(88.dp)
                        .clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        managementOptionDisplayName(item.albumName, state.optionLabels),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // A null or blank filter value hides this line completely.
                    item.filterValue?.takeIf { it.isNotBlank() }?.let {
                        Text("筛选值 $it", style = MaterialTheme.typography.bodySmall)
                    }
                    Text("回钙时间 ${item.capturedAt}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(
                loadedNote.value?.let { "已有记录：$it" } ?: "这张照片还没有记录值",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Whether this button is enabled depends only on canMoveCaptureToPhotoLibrary. The
                // move reports its result through the callback, shown as a short toast using the
                // context captured above.
                TextButton(
                    enabled = canMoveCaptureToPhotoLibrary(item),
                    onClick = {
                        reviewManager.move(item) { message ->
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        }
                    },
                ) { Text("移动") }
                TextButton(
                    onClick = {
                        noteDraft.value = loadedNote.value.orEmpty()
                        noteSaved.value = false
                        showNoteEditor.value = true
                    },
                ) { Text("编辑") }
                // This only opens the confirmation dialog. reviewManager.confirm runs only from
                // that dialog's confirm button.
                Button(onClick = { showConfirm.value = true }) { Text("确认") }
            }
        }
    }
}
