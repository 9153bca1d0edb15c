/*
 * Toggles one photo's source key in the current organizer session's picked set, saves the
 * resulting session through the store, and then publishes it to the shared MutableState.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerSession
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class PhotoPickAction(
    private val photo: RecentPhoto,
    private val organizerStore: PhoneOrganizerStore,
    private val sessionDelegate: MutableState<PhoneOrganizerSession?>,
) : () -> Unit {
    // 点击卡片只切换该照片的勾选状态；没有整理会话时不做任何事。
    override fun invoke() {
        val session = sessionDelegate.value ?: return
        // toMutableSet makes a new set, so the old session's set stays unchanged; for example,
        // picked {a, b} with key b gives {a}, and with key c gives {a, b, c}.
        val updatedKeys = session.pickedSourceKeys.toMutableSet().apply {
            if (contains(photo.sourceKey)) remove(photo.sourceKey) else add(photo.sourceKey)
        }
        val nextSession = session.copy(pickedSourceKeys = updatedKeys)
        // 先持久化新会话，再更新界面状态。
        organizerStore.saveSession(nextSession)
        sessionDelegate.value = nextSession
    }
}
