/*
 * Holds fixed composable text slots for the phone photo library screens, each a lambda stored once
 * in an object so that every read returns the same instance. Each lambda calls stringResource when
 * it is invoked, so the label follows the current configuration instead of being fixed when the
 * lambda is created. The receiver type shows where a slot fits: no receiver for titles, RowScope
 * for Material3 button bodies, and LazyItemScope for lazy list items. The object holds no mutable
 * state, and its values can be read in any order.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.example.bestphotoframe.R

object ComposableSingletonsPhonePhotoLibraryActivityKt {

	/**
	 * Title slots take no receiver, so they fit slots whose content is not laid out inside a Row.
	 */
	internal val moreActionsTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_more_actions)) }

	/**
	 * The RowScope receiver lets this be passed directly as button content, although the body
	 * never uses the receiver.
	 */
	internal val moreActionsSlimText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_slim)) }

	internal val moreActionsDeleteText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_delete)) }

	/**
	 * Five cancel slots resolve the same cancel string, but each is its own instance, so any one
	 * label can change without touching the others.
	 */
	internal val moreActionsCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val deleteConfirmTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_delete_confirm_title)) }

	internal val deleteConfirmActionText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_delete_action)) }

	internal val deleteConfirmCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	/**
	 * This shares its string with noFrameChooseFrameTitleText, but each is a separate instance, so either can
	 * change without affecting the other.
	 */
	internal val chooseFrameTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_choose_frame)) }

	internal val chooseFrameCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val bulkTransferTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_bulk_title)) }

	internal val bulkTransferStartText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_start)) }

	internal val bulkTransferCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val noFrameChooseFrameTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_choose_frame)) }

	internal val noFrameCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val slimCompletedTitleText: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_slim_done_title)) }

	internal val slimCompletedDoneText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_done)) }

	/**
	 * This slot reads its own shorter cancel resource rather than the string the dialog cancel
	 * slots share.
	 */
	internal val selectionCancelText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_cancel_short)) }

	/**
	 * This and toolsOnlyText resolve the same tools string as separate instances.
	 */
	internal val toolsWithSyncText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_tools)) }

	internal val syncUntransferredText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_sync_untransferred)) }

	internal val toolsOnlyText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_tools)) }

	/**
	 * maxLines of 1 with Ellipsis cuts a long label off with an ellipsis instead of wrapping it
	 * onto a second line in the bottom bar.
	 */
	internal val bottomBarTransferText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_transfer), overflow = TextOverflow.Ellipsis, maxLines = 1) }

	// Large font scales get the shorter label
	internal val bottomBarMoreActionsText: @Composable RowScope.() -> Unit =
		{ Text(if (LocalDensity.current.fontScale >= 1.25f) { stringResource(R.string.bpf_f21b3_more_short) } else { stringResource(R.string.bpf_f21b2_more_actions) }, overflow = TextOverflow.Ellipsis, maxLines = 1) }

	/**
	 * bottomBarMoreActionsText switches labels at fontScale >= 1.25f. A scale of exactly 1.25
	 * already gets the short label, while 1.2 gets the full one.
	 */
	internal val toolsCloseText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_close)) }

	/**
	 * Section headers are LazyItemScope lambdas, so each can serve as a lazy list item body, and
	 * they hand their resolved string to LibraryCompactSectionTitle.
	 */
	internal val filterTitleText: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_filter_title)) }

	internal val mediaTypeTitleText: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_media_type_title)) }

	internal val sortTitleText: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_sort_title)) }

	internal val displayTitleText: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_display_title)) }

	/**
	 * Only maxLines is set here, so overflow stays at the Text default, which clips extra text
	 * instead of adding an ellipsis.
	 */
	internal val toolsResetText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_reset), maxLines = 1) }

	internal val toolsDoneText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_done_short), maxLines = 1) }

	/**
	 * Viewer labels set their color to white explicitly, so they do not follow the theme's content
	 * color.
	 */
	internal val viewerBackText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_back), color = Color.White) }

	internal val viewerTransferText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_transfer), color = Color.White) }

	internal val viewerPlayVideoText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_play_video), color = Color.White) }

	internal val viewerSlimText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_slim), color = Color.White) }

	/**
	 * This uses the same delete string as moreActionsDeleteText, and only the white color differs.
	 */
	internal val viewerDeleteText: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_delete), color = Color.White) }
}
