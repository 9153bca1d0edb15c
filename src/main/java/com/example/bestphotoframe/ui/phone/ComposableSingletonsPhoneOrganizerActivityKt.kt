/*
 * Holds reusable composable lambdas, each stored once as a field of a singleton object so callers
 * can pass the same instance into slots instead of building a new lambda. Every field draws one
 * Text whose content comes from stringResource. The fields are typed in two ways: with a RowScope
 * receiver or with no receiver. Two badge fields also set padding, bold weight and small label
 * typography.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

/**
 * Shared composable content used by the phone organizer dialogs, buttons and badges.
 */
public object ComposableSingletonsPhoneOrganizerActivityKt {
  /**
   * Lambdas with no receiver fit slots such as dialog titles and bodies; stringResource resolves
   * the text during composition, so it follows the current locale and configuration.
   */
  internal val batchDoneTitleText: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_batch_done_title),
      )
    }

  internal val resetBodyText: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_organizer_reset_body),
      )
    }

  /**
   * The RowScope receiver lets this lambda go where content is declared as RowScope.() -> Unit, as
   * in Material 3 button slots; the body itself never uses the receiver.
   */
  internal val deleteWarningCancelText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_history_cancel),
      )
    }

  internal val deleteWarningTitleText: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_delete_warning_title),
      )
    }

  internal val nextBatchText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_next_batch),
      )
    }

  internal val resetTitleText: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_organizer_reset_title),
      )
    }

  internal val cleanupUnsupportedTitleText: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_cleanup_unsupported_title),
      )
    }

  internal val doneForTodayText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_done_for_today),
      )
    }

  internal val cleanupUnsupportedBodyText: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_cleanup_unsupported_body),
      )
    }

  /**
   * Shows the same cancel string as deleteWarningCancelText but is kept as its own field.
   */
  internal val resetCancelText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_history_cancel),
      )
    }

  internal val deleteAndContinueText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_delete_continue),
      )
    }

  /**
   * The label comes from the reset confirmation string.
   */
  internal val startOverText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_organizer_reset_confirm),
      )
    }

  /**
   * The 5 dp horizontal and 2 dp vertical padding keeps the bold small label off the edges of
   * whatever container draws it; savedToFrameBadge repeats this styling with a different string.
   */
  internal val deleteBadge: @Composable () -> Unit = {
        Text(
          text = stringResource(R.string.bpf_d3_delete_badge),
          modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelSmall,
        )
    }

  internal val savedToFrameBadge: @Composable () -> Unit = {
        Text(
          text = stringResource(R.string.bpf_d3_saved_badge),
          modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelSmall,
        )
    }

  /**
   * The label comes from the cleanup done-action string.
   */
  internal val doneText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_cleanup_done_action),
      )
    }

  internal val revisitLaterText: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_cleanup_revisit),
      )
    }
}
