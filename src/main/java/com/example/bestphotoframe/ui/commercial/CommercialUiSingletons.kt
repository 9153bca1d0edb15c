/*
 * Each composable renders one localized string resource as a Text, so commercial screens share
 * fixed titles and button labels; RowScope receivers restrict the labels to row content, such as a
 * button's content lambda.
 */
package com.example.bestphotoframe.ui.commercial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

@Composable
internal fun AdFreeTitle() {
    Text(stringResource(R.string.bpf_v1_7a_ad_free_title))
}

@Composable
internal fun RowScope.AdFreeButtonLabel() {
    // Shows the same string as AdFreeTitle; only the RowScope receiver differs.
    Text(stringResource(R.string.bpf_v1_7a_ad_free_title))
}

@Composable
internal fun RowScope.PurchaseQrButtonLabel() {
    Text(stringResource(R.string.bpf_v1_7a4_show_purchase_qr))
}

@Composable
internal fun RowScope.OkButtonLabel() {
    Text(stringResource(android.R.string.ok))
}

@Composable
internal fun PurchaseSuccessTitle() {
    Text(stringResource(R.string.bpf_v1_7a_purchase_success_title))
}

@Composable
internal fun PurchaseSuccessDeviceBody() {
    Text(stringResource(R.string.bpf_v1_7a4_purchase_success_device_body))
}
