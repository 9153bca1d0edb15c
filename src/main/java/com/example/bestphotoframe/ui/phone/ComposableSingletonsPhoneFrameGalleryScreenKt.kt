/*
 * Supplies ready-made composable lambdas for the gallery screen's buttons and dialogs, each
 * showing one fixed label. Each lambda reads its text through stringResource when it composes, so
 * the label follows the current locale and configuration instead of being fixed when the object is
 * created. Lambdas with a RowScope receiver fit row-based slots such as Material 3 button content.
 * Plain lambdas fit slots such as dialog titles and bodies. Because each is a val on a singleton
 * object, callers reuse one instance per label rather than allocating a new lambda on every
 * recomposition.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

/**
 * Holds no mutable state, since every member is an immutable val, so members can be read from any
 * composition in any order.
 */
object ComposableSingletonsPhoneFrameGalleryScreenKt {
  internal val batchDeleteText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d2_batch_delete))
  }

  /**
   * Six cancel labels point at bpf_c5d_cancel: this one, albumEditorCancelText,
   * deleteAlbumCancelText, albumPickerCancelText, noteCancelText and deletePhotoCancelText.
   * Editing that resource changes all of them at once. moreActionsCancelText uses its own key.
   */
  internal val batchDeleteCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val batchDeleteConfirmTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_title))
  }

  internal val moreActionsCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_cancel))
  }

  /**
   * Uses the same resource as moreActionsText but sets no line limit, so this title can wrap while
   * the button label is cut to one line.
   */
  internal val moreActionsTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_more_actions))
  }

  internal val showItemsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_show_items))
  }

  internal val hideItemsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_hide_items))
  }

  internal val addToAlbumText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_add_album))
  }

  internal val deleteFromFrameText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_delete_from_frame))
  }

  /**
   * maxLines = 1 keeps the label on a single line. Text's default overflow clips the remainder
   * instead of adding an ellipsis.
   */
  internal val moreActionsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_more_actions), maxLines = 1)
  }

  internal val createAlbumText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_create_album))
  }

  internal val albumManagerCloseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_close))
  }

  internal val albumManagementTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_album_management_title))
  }

  internal val playAllPhotosText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e3_play_all_photos))
  }

  internal val playThisAlbumText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e3_play_this_album))
  }

  internal val renameAlbumText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_rename_album))
  }

  internal val deleteAlbumText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album))
  }

  internal val albumEditorSaveText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_save))
  }

  internal val albumEditorCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val albumNameText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_album_name))
  }

  internal val albumDescriptionText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_album_note_story))
  }

  /**
   * Shares bpf_c5e2_delete_album with deleteAlbumText, so both always show identical wording.
   */
  internal val deleteAlbumConfirmText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album))
  }

  internal val deleteAlbumCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val deleteAlbumConfirmTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album_confirm_title))
  }

  internal val manageAlbumsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_manage_albums), maxLines = 1)
  }

  /**
   * Identical to manageAlbumsText and tied to the same resource. As a separate instance, either
   * one can be swapped in code without affecting the other.
   */
  internal val albumPickerManageAlbumsText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_manage_albums), maxLines = 1)
  }

  internal val albumPickerCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val saveNoteText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_save_note))
  }

  internal val noteCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val photoNoteText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_photo_note))
  }

  internal val photoNoteOptionalText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_photo_note_optional))
  }

  internal val deletePhotoConfirmText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_action))
  }

  internal val deletePhotoCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val deletePhotoTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_title))
  }

  internal val deletePhotoBodyText: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_body))
  }

  // Renders nothing.
  internal val emptyContent: @Composable () -> Unit = {}

  internal val photoDetailCloseText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_v1_5d5_close))
  }

  internal val deletePhotoText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete))
  }

  /**
   * Uses a literal character rather than a string resource, so this label is the same in every
   * locale and has no translation entry.
   */
  internal val ellipsisText: @Composable RowScope.() -> Unit = {
    Text("\u22ef")
  }

  /**
   * The code-comparison confirm and reject labels use bpf_pair_* keys instead of the shared cancel
   * resource, so their wording can differ from the other dialogs' buttons.
   */
  internal val codesMatchConfirmText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_pair_same_code))
  }

  internal val codesMismatchCancelText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_pair_reject))
  }

  internal val scanToConnectFrameText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5c_pair_action))
  }

  internal val filterDrawerDoneText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_done))
  }

  /**
   * Uses the same resource as filterDrawerDoneText; the two differ only in name and instance.
   */
  internal val selectionDoneText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_done))
  }
}
