package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

// Extracted lambdas from PhoneFamilyInviteActivity
object `ComposableSingletons$PhoneFamilyInviteActivityKt` {
  /**
   * Each lambda is one shared instance held by this object; stringResource still resolves on each
   * composition, so locale changes show.
   */
  internal val `lambda$71746411`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4c2_back))
  }

  internal val `lambda$558439535`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4c2_retry))
  }

  internal val `lambda$1640139891`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4c2_new_invite))
  }
}
