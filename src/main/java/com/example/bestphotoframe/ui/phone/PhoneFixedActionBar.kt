/*
 * Draws a full-width raised bar with the summary text above a row of buttons. The primary button
 * always appears; the outlined secondary one is placed before it, so it sits on the left when
 * present.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom bar shared by the phone screens: a summary line over the main action, with an optional
 * secondary action beside it (shown only with both its label and handler).
 */
@Composable
fun PhoneFixedActionBar(
    summary: String,
    actionLabel: String,
    enabled: Boolean,
    onAction: () -> Unit,
    secondaryLabel: String? = null,
    secondaryEnabled: Boolean = true,
    onSecondary: (() -> Unit)? = null,
) {
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 3.dp) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(summary, style = MaterialTheme.typography.bodyMedium)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both conditions are needed because the button needs a label and a handler; with
                // either missing, no outlined button is drawn. secondaryEnabled only affects the
                // button once it is shown.
                if (secondaryLabel != null && onSecondary != null) {
                    OutlinedButton(onClick = onSecondary, enabled = secondaryEnabled, modifier = Modifier.weight(1f)) { Text(secondaryLabel) }
                }
                // Each button has weight 1, so two buttons split the row evenly. A lone primary
                // button takes the whole width.
                Button(onClick = onAction, enabled = enabled, modifier = Modifier.weight(1f)) { Text(actionLabel) }
            }
        }
    }
}
