package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

/**
 * Holds each fixed label as one shared lambda, created once with the object. Call sites that pass
 * these instead of new lambdas get the same instance on every recomposition. Each label text still
 * comes from resources at composition time, so it follows the current locale.
 */
object ComposableSingletonsPhoneFrameGalleryScreenKt {
  /**
   * The RowScope receiver lets this fit a slot like Button content, where the Text is laid out in
   * a row.
   */
  internal val `lambda$-476469743`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d2_batch_delete))
  }

  internal val `lambda$-230661869`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  /**
   * With no receiver, this fits a plain composable slot such as a dialog title or text. It can't
   * be passed where a RowScope lambda is expected.
   */
  internal val `lambda$-539401960`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_title))
  }

  /**
   * Uses the bpf_f21b5 cancel key, not the bpf_c5d one. Translations can differ even though the
   * word matches.
   */
  internal val `lambda$285411568`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_cancel))
  }

  internal val `lambda$222479351`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_more_actions))
  }

  internal val `lambda$-320580373`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_show_items))
  }

  internal val `lambda$-288400990`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_hide_items))
  }

  internal val `lambda$-2005162554`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_add_album))
  }

  internal val `lambda$159714595`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_delete_from_frame))
  }

  /**
   * maxLines = 1 keeps the label on one line. Otherwise a long translation would wrap and make the
   * row taller.
   */
  internal val `lambda$1453577967`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_more_actions), maxLines = 1)
  }

  internal val `lambda$2077098537`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_create_album))
  }

  internal val `lambda$-593648921`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_close))
  }

  internal val `lambda$1371404354`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_album_management_title))
  }

  internal val `lambda$-1225820794`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e3_play_all_photos))
  }

  internal val `lambda$1864018747`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e3_play_this_album))
  }

  internal val `lambda$655127447`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_rename_album))
  }

  internal val `lambda$-572896114`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album))
  }

  internal val `lambda$-1020814048`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_save))
  }

  internal val `lambda$781321822`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val `lambda$-1753081592`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_album_name))
  }

  internal val `lambda$-291134351`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_album_note_story))
  }

  internal val `lambda$142767137`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album))
  }

  internal val `lambda$1944903007`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val `lambda$575490042`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_delete_album_confirm_title))
  }

  /**
   * This and the next lambda are the same. Each is its own instance, so call sites using one don't
   * share it with the other.
   */
  internal val `lambda$1077094839`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_manage_albums), maxLines = 1)
  }

  internal val `lambda$-371852316`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5e2_manage_albums), maxLines = 1)
  }

  internal val `lambda$-2132066782`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val `lambda$59631236`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_save_note))
  }

  internal val `lambda$-881289406`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val `lambda$1988138141`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_photo_note))
  }

  internal val `lambda$84081772`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_v1_2_photo_note_optional))
  }

  internal val `lambda$-977889156`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_action))
  }

  internal val `lambda$1035473338`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_cancel))
  }

  internal val `lambda$1186341973`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_title))
  }

  internal val `lambda$-2101944076`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete_confirm_body))
  }

  // Renders nothing.
  internal val `lambda$-409632550`: @Composable () -> Unit = {}

  internal val `lambda$-828743493`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_v1_5d5_close))
  }

  internal val `lambda$1431799722`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5d_delete))
  }

  /**
   * A literal glyph, not a string resource. It is not translated and keeps the same text in every
   * locale.
   */
  internal val `lambda$1209100183`: @Composable RowScope.() -> Unit = {
    Text("\u22ef")
  }

  internal val `lambda$992105127`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_pair_same_code))
  }

  internal val `lambda$-1757216027`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_pair_reject))
  }

  internal val `lambda$217044529`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c5c_pair_action))
  }

  internal val `lambda$-2134931193`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_done))
  }

  internal val `lambda$-1362747344`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_f21b5_done))
  }
}
