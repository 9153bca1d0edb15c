/*
 * Holds fixed composable lambdas that each render one localized string as Text, for the frame
 * photo management UI. Because each lambda is an object-level val, it is created once, and the
 * same instance is passed on every recomposition. The text is still resolved by stringResource at
 * composition time, so a locale change still shows up.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

internal object ComposableSingletonsFramePhotoManagementUi {
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons. Lambdas without it
     * fit plain slots such as dialog titles or text field labels.
     */
    val lambdaRefresh: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_refresh)) }
    val lambdaSelectAllVisible: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_select_all_visible)) }
    val lambdaClearSelection: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_clear_selection)) }
    val lambdaBatchDeleteConfirmTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_title)) }
    val lambdaBatchDelete: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_batch_delete)) }
    /**
     * lambdaCancel, lambdaCancelDelete and lambdaCancelEdit all show bpf_c5d_cancel, and
     * lambdaBatchDelete and lambdaBatchDeleteAction share one string. Editing those resources
     * changes every label that uses them.
     */
    val lambdaCancel: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_cancel)) }
    val lambdaBatchDeleteAction: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d2_batch_delete)) }
    val lambdaDeleteConfirmTitle: @Composable (() -> Unit) = { Text(stringResource(R.string.bpf_c5d_delete_confirm_title)) }
    val lambdaDeleteConfirmBody: @Composable (() -> Unit) = { Text(stringResource(R.string.bpf_c5d_delete_confirm_body)) }
    val lambdaDeleteConfirmAction: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_delete_confirm_action)) }
    val lambdaCancelDelete: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_cancel)) }
    val lambdaPhotoNote: @Composable (() -> Unit) = { Text(stringResource(R.string.bpf_v1_2_photo_note)) }
    val lambdaPhotoNoteOptional: @Composable (() -> Unit) = { Text(stringResource(R.string.bpf_v1_2_photo_note_optional)) }
    val lambdaSaveNote: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_2_save_note)) }
    val lambdaCancelEdit: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_cancel)) }
    val lambdaDelete: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_c5d_delete)) }
    /**
     * Only this label sets an explicit color. The others inherit the surrounding content color,
     * while this one stays white under any theme.
     */
    val lambdaClose: @Composable (RowScope.() -> Unit) = { Text(stringResource(R.string.bpf_v1_5e3_close), color = Color.White) }
}
