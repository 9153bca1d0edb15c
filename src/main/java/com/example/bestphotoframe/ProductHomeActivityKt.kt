package com.example.bestphotoframe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.role.ProductRole

/**
 * Shows the role choice. The pick is only passed to onRoleSelected; nothing is saved here, so the
 * caller must store it.
 */
@Composable
fun ProductRoleChooser(onRoleSelected: (ProductRole) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.bpf_product_role_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.bpf_product_role_description),
            modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
        )
        Button(
            onClick = { onRoleSelected(ProductRole.PHONE) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.bpf_product_choose_phone))
        }
        // The top padding comes after fillMaxWidth, so it acts as a gap below the phone button,
        // not as inner spacing.
        Button(
            onClick = { onRoleSelected(ProductRole.FRAME) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            Text(stringResource(R.string.bpf_product_choose_frame))
        }
    }
}
