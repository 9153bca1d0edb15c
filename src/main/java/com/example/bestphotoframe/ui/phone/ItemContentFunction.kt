/*
 * Renders one grid cell: casts the item at the index to RecentPhoto, derives its transferred and
 * picked flags from the two key sets, and passes a remembered PhotoPickAction to
 * OrganizerPhotoCell.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerSession
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class ItemContentFunction(
    private val items: List<Any>,
    private val transferredKeys: Set<String>,
    private val activeSession: PhoneOrganizerSession,
    private val organizerStore: PhoneOrganizerStore,
    private val sessionDelegate: MutableState<PhoneOrganizerSession?>,
) {
    // 为每张照片绘制一个卡片，并标出已传输与已勾选状态。
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if items holds anything other than a RecentPhoto at
        // this index.
        val photo = items[index] as RecentPhoto
        val transferred = photo.sourceKey in transferredKeys
        val picked = photo.sourceKey in activeSession.pickedSourceKeys
        // Keyed on photo and organizerStore, so recomposition reuses one action object until
        // either of them changes.
        val pickAction = remember(photo, organizerStore) {
            PhotoPickAction(photo, organizerStore, sessionDelegate)
        }
        OrganizerPhotoCell(
            photo,
            transferred,
            picked,
            pickAction,
        )
    }
}
