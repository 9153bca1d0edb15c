package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun openAlbumEditor(
    album: RemoteFrameAlbum?,
    selectedAlbum: MutableState<RemoteFrameAlbum?>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    failureShown: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
    formVisible: MutableState<Boolean>,
) {
    // A null album puts the editor in create mode. orEmpty then clears both fields instead of
    // keeping text from an earlier edit.
    selectedAlbum.value = album
    nameState.value = album?.name.orEmpty()
    descriptionState.value = album?.description.orEmpty()
    // The failure message and the confirm step are reset so that neither carries over from a
    // previous attempt into the new form.
    failureShown.value = false
    confirmVisible.value = false
    formVisible.value = true
}

internal fun confirmAlbumSelection(
    album: RemoteFrameAlbum?,
    pendingAlbum: MutableState<RemoteFrameAlbum?>,
    failureShown: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
) {
    // This keeps the chosen album and closes the confirm step. It also clears any earlier failure
    // so the next action starts without an error shown.
    pendingAlbum.value = album
    failureShown.value = false
    confirmVisible.value = false
}

@Composable
internal fun NewAlbumButton(
    busy: MutableState<Boolean>,
    selectedAlbum: MutableState<RemoteFrameAlbum?>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    failureShown: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
    formVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            openAlbumEditor(
                album = null,
                selectedAlbum = selectedAlbum,
                nameState = nameState,
                descriptionState = descriptionState,
                failureShown = failureShown,
                confirmVisible = confirmVisible,
                formVisible = formVisible,
            )
        },
        enabled = !busy.value,
    ) {
        Text(text = stringResource(R.string.bpf_c5e2_create_album))
    }
}

@Composable
internal fun DismissConfirmButton(
    busy: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = { confirmVisible.value = false },
        enabled = !busy.value,
    ) {
        Text(text = stringResource(R.string.bpf_c5e2_close))
    }
}

@Composable
internal fun AlbumDialogTitle(album: RemoteFrameAlbum?) {
    Text(
        text = stringResource(
            if (album == null) R.string.bpf_c5e2_create_album
            else R.string.bpf_c5e2_rename_album,
        ),
    )
}

@Composable
internal fun AlbumFormFields(
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    busy: MutableState<Boolean>,
    failureShown: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.bpf_v1_2_photo_story_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            enabled = !busy.value,
            label = { Text(stringResource(R.string.bpf_c5e2_album_name)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = descriptionState.value,
            onValueChange = { descriptionState.value = it },
            enabled = !busy.value,
            label = { Text(stringResource(R.string.bpf_c5e2_album_description)) },
            minLines = 3,
            maxLines = 6,
        )
        // This is shown only while failureShown is true. Opening the editor or starting a save
        // clears it.
        if (failureShown.value) {
            Text(text = stringResource(R.string.bpf_c5e2_album_action_failed))
        }
    }
}

@Composable
internal fun ConfirmAlbumButton(
    scope: CoroutineScope,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    album: RemoteFrameAlbum?,
    onDone: () -> Unit,
    busy: MutableState<Boolean>,
    nameState: MutableState<String>,
    failureShown: MutableState<Boolean>,
    formVisible: MutableState<Boolean>,
    confirmVisible: MutableState<Boolean>,
) {
    // Busy is set before the coroutine starts, so every button and field that checks it is
    // disabled from the first frame. A second tap cannot launch another save. Saving stays
    // disabled until the name has a non-blank character. A name of spaces alone never reaches the
    // client.
    TextButton(
        onClick = {
            busy.value = true
            failureShown.value = false
            scope.launch {
                // This receives the album as it was when the editor opened. A null album here
                // means the form was opened to create one.
                saveRemoteAlbum(
                    client = client,
                    frame = frame,
                    album = album,
                    onDone = onDone,
                    failureShown = failureShown,
                    formVisible = formVisible,
                    confirmVisible = confirmVisible,
                    nameState = nameState,
                    busy = busy,
                )
            }
        },
        enabled = !busy.value && nameState.value.isNotBlank(),
    ) {
        Text(text = stringResource(R.string.bpf_c5e2_confirm_save))
    }
}

@Composable
internal fun CancelAlbumButton(
    busy: MutableState<Boolean>,
    formVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = { formVisible.value = false },
        enabled = !busy.value,
    ) {
        Text(text = stringResource(android.R.string.cancel))
    }
}
