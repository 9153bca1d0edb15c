/*
 * Announces a started transfer in a snackbar, with the number of photos being sent formatted into
 * the string resource.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal suspend fun showTransferStartedSnackbar(snackbar: SnackbarHostState, context: Context, sending: List<RecentPhoto>) {
   // showSnackbar suspends until the snackbar is dismissed or times out, so the caller waits here.
   snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_transfer_started, sending.size))
}
