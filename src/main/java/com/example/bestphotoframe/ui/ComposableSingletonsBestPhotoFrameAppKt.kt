/*
 * Holds ready-made composable lambdas as fields of a singleton object, so callers can reuse the
 * same instances as slot content. The lambdas include a top app bar, labels, an empty-state
 * message and a call-to-action card. Fields typed with a RowScope or ColumnScope receiver fit
 * directly into button content or column-based containers. Some fields compose others: topAppBar
 * shows appTitle, and nextStepCard puts savePadLabel inside its button.
 */
package com.example.bestphotoframe.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.bestphotoframe.R
import com.example.bestphotoframe.ui.designsystem.BpfSpacing

internal object ComposableSingletonsBestPhotoFrameAppKt {
    /**
     * Plain title text, passed as the title slot of topAppBar below.
     */
    internal val appTitle: @Composable () -> Unit = @Composable {
        Text("BestPhotoFrame")
    }

    /**
     * The opt-in is needed because TopAppBar is marked experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val topAppBar: @Composable () -> Unit = @Composable {
        TopAppBar(title = appTitle)
    }

    internal val familyPhotosTitle: @Composable () -> Unit = @Composable {
        Text("家庭照片")
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons, so this can
     * be handed over as button content. stringResource resolves the text from app resources during
     * composition, unlike the literal strings in the other fields.
     */
    internal val switchRoleLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.bpf_switch_role))
    }

    /**
     * The ColumnScope receiver lets this be placed inside a Column-based container, padded by
     * BpfSpacing.lg.
     */
    internal val emptyStateText: @Composable ColumnScope.() -> Unit = @Composable {
        Text(
            text = "没有读取到可访问的照片或视频。",
            modifier = Modifier.padding(BpfSpacing.lg),
        )
    }

    internal val permissionLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("选择照片访问权限")
    }

    internal val rescanLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("重新扫描")
    }

    /**
     * Small badge text with tighter padding: BpfSpacing.sm horizontally and BpfSpacing.xs
     * vertically.
     */
    internal val videoLabel: @Composable () -> Unit = @Composable {
        Text(
            text = "VIDEO",
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(
                horizontal = BpfSpacing.sm,
                vertical = BpfSpacing.xs,
            ),
        )
    }

    internal val savePadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("存到家庭 Pad")
    }

    internal val nextStepCard: @Composable ColumnScope.() -> Unit = @Composable {
        // spacedBy(BpfSpacing.md) puts an md gap between the heading, the body text and the
        // full-width button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(BpfSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(BpfSpacing.md),
        ) {
            Text(
                text = "下一步：存到家庭 Pad",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "本版本已经完成真实相册扫描。局域网发现、配对和传输将在下一阶段接入。",
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // The content slot reuses savePadLabel instead of building its own Text.
            Button(
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                content = savePadLabel,
            )
        }
    }

    internal val pendingLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("待整理 0")
    }

    /**
     * Shows the same resource string as switchRoleLabel, but as a separate field.
     */
    internal val outlinedSwitchRoleLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.bpf_switch_role))
    }
}
