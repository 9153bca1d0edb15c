package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

// Extracted lambdas from PhoneFamilyChooserActivity
object `ComposableSingletons$PhoneFamilyChooserActivityKt` {
  /**
   * RowScope receiver matches row-style content slots, such as a Material3 Button body.
   */
  internal val `lambda$466611093`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4e_back))
  }

  /**
   * Plain composable with no RowScope, unlike its neighbours, so it fits slots that are not row
   * content.
   */
  internal val `lambda$932213018`: @Composable () -> Unit = {
    Text(stringResource(R.string.bpf_c4e_family_name))
  }

  internal val `lambda$1728000496`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4e_create_and_use))
  }

  internal val `lambda$538229386`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.bpf_c4e_join_existing))
  }
}
