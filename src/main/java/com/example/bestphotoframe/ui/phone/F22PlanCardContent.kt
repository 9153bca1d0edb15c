package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

private class F22PlanCardContent(
    private val simpleUi: Boolean,
    private val item: F22PhotoPlan,
    private val checked: Boolean,
    private val hue: Color,
    private val selectedKeys: MutableState<Set<String>>,
    private val savingBytes: Long
) {
    @Composable
    fun ColumnScope.Content() {
        // Simple mode uses 8dp padding and a 64dp thumbnail; the full mode uses 10dp and 68dp.
        Row(
            Modifier.fillMaxWidth().padding(if (simpleUi) 8.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Toggling adds or removes this photo's sourceKey in the shared set. Protected plans
            // show a disabled box, so they can't be toggled here.
            Checkbox(checked, { value -> selectedKeys.value = if (value) selectedKeys.value + item.photo.sourceKey else selectedKeys.value - item.photo.sourceKey }, enabled = !item.protected)
            F22LiveThumbnail(item.photo.uri, if (simpleUi) 64.dp else 68.dp, hue)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Date and space-saving lines appear only in the full mode. Simple mode shows
                // plain-language state and choice instead.
                if (!simpleUi) {
                    Text(f22PhotoDate(item.photo.dateAddedEpochSeconds), style = MaterialTheme.typography.bodySmall)
                    Text(f22SpaceLine(item, savingBytes, false), style = MaterialTheme.typography.bodySmall)
                }
                if (simpleUi) {
                    Text(f22PlainPhotoState(item), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Text(f22PlainChoice(item.choice), color = hue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                } else {
                    // REVIEW and CHECK_PAD share one fixed label; every other choice shows its own
                    // label.
                    Text(if (item.choice == F22Choice.REVIEW || item.choice == F22Choice.CHECK_PAD) "\u5f85\u786e\u8ba4" else item.choice.label, color = hue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    if (item.previousTransfer) Text("\u5df2\u8f6c\u5b58 \u00b7 \u624b\u673a\u8bb0\u5f55", color = F22Green, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
