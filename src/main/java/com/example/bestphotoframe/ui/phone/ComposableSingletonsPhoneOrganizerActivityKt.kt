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
public object `ComposableSingletons$PhoneOrganizerActivityKt` {
  /**
   * Each lambda is held in a val of this object, so every use shares one instance instead of
   * creating a new lambda on each composition.
   */
  internal val `lambda$_593793626`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_batch_done_title),
      )
    }

  internal val `lambda$_1396171506`: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_organizer_reset_body),
      )
    }

  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so only the RowScope
   * lambdas here fit that slot. This shows the same string as the lambda below; each is a separate
   * value, so editing one leaves the other unchanged.
   */
  internal val `lambda$_1497153784`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_history_cancel),
      )
    }

  internal val `lambda$837469604`: @Composable () -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_delete_warning_title),
      )
    }

  internal val `lambda$1614141965`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_next_batch),
      )
    }

  internal val `lambda$417621197`: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_organizer_reset_title),
      )
    }

  internal val `lambda$_1392282388`: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_cleanup_unsupported_title),
      )
    }

  internal val `lambda$1557276619`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_done_for_today),
      )
    }

  internal val `lambda$1088892205`: @Composable () -> Unit = {
        Text(
        text = stringResource(R.string.bpf_cleanup_unsupported_body),
      )
    }

  internal val `lambda$_1801391457`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_history_cancel),
      )
    }

  internal val `lambda$_2146219619`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_delete_continue),
      )
    }

  internal val `lambda$2130431622`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_organizer_reset_confirm),
      )
    }

  /**
   * The 5.dp by 2.dp padding is the only spacing around the badge text. The saved badge below uses
   * the same settings, so change both together to keep the two badges the same size.
   */
  internal val `lambda$_86186921`: @Composable () -> Unit = {
        Text(
          text = stringResource(R.string.bpf_d3_delete_badge),
          modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelSmall,
        )
    }

  internal val `lambda$_1473641362`: @Composable () -> Unit = {
        Text(
          text = stringResource(R.string.bpf_d3_saved_badge),
          modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.labelSmall,
        )
    }

  internal val `lambda$320528037`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_cleanup_done_action),
      )
    }

  internal val `lambda$1672445893`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.bpf_d3_cleanup_revisit),
      )
    }
}
