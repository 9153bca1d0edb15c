/*
 * Draws a stateless header row whose back button, subtitle and trailing toggle each appear or
 * vanish by whether the caller passes a non-null value, so screens configure it only through
 * arguments.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

/**
 * Title row shared by the phone screens: an optional back button, the title with an optional
 * subtitle, and an optional action on the right (shown only with both its label and handler).
 */
@Composable
fun PhoneWorkflowHeader(
    title: String,
    subtitle: String? = null,
    onClose: (() -> Unit)? = null,
    selectToggleLabel: String? = null,
    onSelectToggle: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // PhoneSpaceScreen passes its own nullable onClose straight through, so its back button
        // exists only when that screen was given a close handler.
        if (onClose != null) {
            TextButton(onClick = onClose) { Text(stringResource(R.string.bpf_back)) }
        }
        // The weighted column is measured after the unweighted buttons, so both buttons keep their
        // full width and a long title wraps inside the remaining space.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            if (subtitle != null) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // A label without a handler, or a handler without a label, renders nothing here.
        if (selectToggleLabel != null && onSelectToggle != null) {
            TextButton(onClick = onSelectToggle) { Text(selectToggleLabel) }
        }
    }
}
