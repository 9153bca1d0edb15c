/*
 * Switches among the phone's top-level activities and draws the bottom bar for them.
 * openPhonePrimaryTab maps a tab to its activity, brings that activity forward and finishes the
 * current one without animation. PhoneBottomNavigation only reports taps through onSelected and
 * leaves navigation to its caller.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

fun ComponentActivity.openPhonePrimaryTab(tab: PhonePrimaryTab) {
    // PHOTOS and LIBRARY both map to PhonePhotoLibraryActivity, so choosing either one from that
    // activity does nothing.
    val targetClass = when (tab) {
        PhonePrimaryTab.PHOTOS -> PhonePhotoLibraryActivity::class.java
        PhonePrimaryTab.HOME -> PhoneDashboardActivity::class.java
        PhonePrimaryTab.LIBRARY -> PhonePhotoLibraryActivity::class.java
        PhonePrimaryTab.FAMILY -> PhoneFamilyHomeActivity::class.java
        PhonePrimaryTab.MINE -> PhoneAccountActivity::class.java
    }
    // Comparing runtime classes keeps a tab from restarting and finishing the activity that
    // already shows it.
    if (javaClass == targetClass) return
    startActivity(
        Intent(this, targetClass).addFlags(
            Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
    )
    // Zero transitions are set after both startActivity and finish, so neither the opening nor the
    // closing animates.
    overridePendingTransition(0, 0)
    finish()
    overridePendingTransition(0, 0)
}

@Composable
fun PhoneBottomNavigation(
    selected: PhonePrimaryTab,
    onSelected: (PhonePrimaryTab) -> Unit,
) {
    // LIBRARY is left off the bar, but the label and icon branches still cover it because each
    // when must be exhaustive.
    val tabs = listOf(
        PhonePrimaryTab.PHOTOS,
        PhonePrimaryTab.HOME,
        PhonePrimaryTab.FAMILY,
        PhonePrimaryTab.MINE,
    )
    NavigationBar {
        tabs.forEach { tab ->
            val label = when (tab) {
                PhonePrimaryTab.PHOTOS -> stringResource(R.string.bpf_f21b2_tab_photos)
                PhonePrimaryTab.HOME -> stringResource(R.string.bpf_c4f_tab_home)
                PhonePrimaryTab.LIBRARY -> stringResource(R.string.bpf_v1_8b_tab_library)
                PhonePrimaryTab.FAMILY -> stringResource(R.string.bpf_c4f_tab_family)
                PhonePrimaryTab.MINE -> stringResource(R.string.bpf_c4f_tab_mine)
            }
            val icon = when (tab) {
                PhonePrimaryTab.PHOTOS, PhonePrimaryTab.LIBRARY -> "▦"
                PhonePrimaryTab.HOME -> "▰"
                PhonePrimaryTab.FAMILY -> "▣"
                PhonePrimaryTab.MINE -> "●"
            }
            // If selected is LIBRARY, no item is highlighted.
            NavigationBarItem(
                selected = tab == selected,
                onClick = { onSelected(tab) },
                icon = { Text(icon) },
                label = { Text(label) },
            )
        }
    }
}
