/*
 * Holds each label of the album screens as a top-level composable lambda that reads one string
 * resource when it runs, so the same lambda can be handed to dialogs, buttons and text fields.
 * Lambdas typed () -> Unit fit title and label slots, while those with a RowScope receiver fit
 * Material3 button content slots.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

// Shared text slots for the album management dialogs and buttons.

internal val deleteAlbumTitleText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_delete_album_title)) }

/**
 * Reads the same resource as deleteAlbumText below, so changing that string changes both labels.
 */
internal val deleteAlbumConfirmText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_delete_album_action)) }

/**
 * Reads the shared cancel string, as the other cancel slots do; editing that resource renames
 * every cancel button at once.
 */
internal val deleteAlbumCancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5d_cancel)) }

internal val createAlbumConfirmText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_create_album_action)) }

internal val playAllPhotosText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e3_play_all_photos)) }

internal val playThisAlbumText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e3_play_this_album)) }

internal val editAlbumText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_edit_album_action)) }

internal val deleteAlbumText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_delete_album_action)) }

/**
 * As a title slot it has no RowScope receiver, so as typed it cannot be passed where button
 * content is expected.
 */
internal val batchChooseAlbumsTitleText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_batch_choose_albums_title)) }

internal val batchApplyAlbumMembershipText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_batch_apply_album_membership)) }

internal val batchChooseAlbumsCancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5d_cancel)) }

internal val chooseAlbumsTitleText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_choose_albums_title)) }

internal val applyAlbumMembershipText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_apply_album_membership)) }

internal val chooseAlbumsCancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5d_cancel)) }

internal val setCoverText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_set_cover)) }

/**
 * Has no receiver, so it fits a text field label slot.
 */
internal val albumNameLabelText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.bpf_c5e1_album_name)) }

internal val albumNoteStoryText: @Composable () -> Unit = { Text(text = stringResource(id = R.string.bpf_v1_2_album_note_story)) }

/**
 * Still reads the shared cancel string, but as its own val it can be pointed at another resource
 * without touching the other cancel slots.
 */
internal val albumEditorCancelText: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.bpf_c5d_cancel)) }
