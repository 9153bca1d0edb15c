package com.example.bestphotoframe.ui.phone

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewAction
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

/**
 * Card for one photo on one discovered frame. Its dialog state is remembered locally, so it resets
 * when the card leaves composition.
 */
@Composable
private fun RemoteFramePhotoCard(
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    onMessage: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Shared with submitReviewAction so the dialog buttons can be disabled while an action runs.
    val executing = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showDetail = remember { mutableStateOf(false) }

    if (showDeleteConfirm.value) {
        // Dismissing by tapping outside or going back only closes the dialog. Deletion starts only
        // from the confirm button.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                // Both buttons stay disabled while a review action is running.
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                        submitReviewAction(scope, executing, message, client, frame, photo, onMessage, RemoteFrameReviewAction.DELETE)
                    },
                    enabled = !executing.value,
                    content = {
                        Text(text = "删除")
                    }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                    },
                    enabled = !executing.value,
                    content = {
                        Text(text = "关闭")
                    }
                )
            }
        )
    }

    if (showDetail.value) {
        // The confirm slot is empty, so this dialog closes only through onDismissRequest.
        AlertDialog(
            onDismissRequest = { showDetail.value = false },
            confirmButton = {},
            title = {
                // Falls back to a generic title when the photo has no usable title.
                Text(
                    text = photo.title?.takeIf { it.isNotBlank() } ?: stringResource(
                        if (photo.mimeType.startsWith("video/")) R.string.bpf_v1_5e1_video_detail_title
                        else R.string.bpf_v1_5e1_photo_detail_title
                    )
                )
            }
        )
    }
}
