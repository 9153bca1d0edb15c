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

/**
 * Each value here captures no state, so it is built once and the same instance can be passed to
 * every recomposition. Only constant content belongs here; anything that reads changing state
 * would stay frozen at its first value.
 */
object `ComposableSingletons$PhonePhotoLibraryActivityKt` {

	/**
	 * The receiver type must match the slot the lambda is passed to. The no-receiver, RowScope and
	 * LazyItemScope values cannot be swapped without breaking those call sites.
	 */
	internal val `lambda$_1288982151`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_more_actions)) }

	internal val `lambda$836203629`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_slim)) }

	internal val `lambda$923147940`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_delete)) }

	internal val `lambda$_501790478`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val `lambda$_1639821546`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_delete_confirm_title)) }

	internal val `lambda$_189950038`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_delete_action)) }

	internal val `lambda$_1645498181`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	/**
	 * This shares its string with the value at 53, but each is a separate instance, so either can
	 * change without affecting the other.
	 */
	internal val `lambda$2077608994`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_choose_frame)) }

	internal val `lambda$_1640404645`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val `lambda$_1801634980`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_bulk_title)) }

	internal val `lambda$109612616`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_start)) }

	internal val `lambda$_1501769577`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val `lambda$724643924`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_choose_frame)) }

	internal val `lambda$_1958017221`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_cancel)) }

	internal val `lambda$_1718085443`: @Composable () -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_slim_done_title)) }

	internal val `lambda$1888305572`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_done)) }

	/**
	 * This uses the short cancel label, unlike the other cancel values, which use the full one.
	 */
	internal val `lambda$1747078482`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_cancel_short)) }

	internal val `lambda$1283739035`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_tools)) }

	internal val `lambda$_1642529747`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_sync_untransferred)) }

	internal val `lambda$908699803`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_tools)) }

	/**
	 * Kept to one ellipsized line so a long translation cannot make its row taller.
	 */
	internal val `lambda$408682859`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_transfer), overflow = TextOverflow.Ellipsis, maxLines = 1) }

	// Large font scales get the shorter label
	internal val `lambda$_1088580883`: @Composable RowScope.() -> Unit =
		{ Text(if (LocalDensity.current.fontScale >= 1.25f) { stringResource(R.string.bpf_f21b3_more_short) } else { stringResource(R.string.bpf_f21b2_more_actions) }, overflow = TextOverflow.Ellipsis, maxLines = 1) }

	/**
	 * The value after this one switches labels at fontScale >= 1.25f. A scale of exactly 1.25
	 * already gets the short label, while 1.2 gets the full one.
	 */
	internal val `lambda$678565197`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_close)) }

	/**
	 * Section headings for lazy-list items all go through LibraryCompactSectionTitle, so they
	 * share one style.
	 */
	internal val `lambda$1565952729`: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_filter_title)) }

	internal val `lambda$86051613`: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_media_type_title)) }

	internal val `lambda$_820202368`: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_sort_title)) }

	internal val `lambda$_1671609317`: @Composable LazyItemScope.() -> Unit =
		{ LibraryCompactSectionTitle(stringResource(R.string.bpf_v1_8b_display_title)) }

	/**
	 * Both footer labels are held to one line so the two stay the same height.
	 */
	internal val `lambda$_387568842`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_reset), maxLines = 1) }

	internal val `lambda$_1277967389`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_f21b2_done_short), maxLines = 1) }

	/**
	 * This white is fixed and does not follow the theme, so these labels look the same in light
	 * and dark themes.
	 */
	internal val `lambda$1307783986`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_back), color = Color.White) }

	internal val `lambda$2030108595`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_transfer), color = Color.White) }

	internal val `lambda$124552184`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_play_video), color = Color.White) }

	internal val `lambda$_1832757105`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_slim), color = Color.White) }

	internal val `lambda$_121422180`: @Composable RowScope.() -> Unit =
		{ Text(stringResource(R.string.bpf_v1_8b_action_delete), color = Color.White) }
}
