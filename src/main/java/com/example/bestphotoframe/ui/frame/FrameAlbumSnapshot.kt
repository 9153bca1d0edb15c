package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.FrameAlbum

/**
 * UI 使用的相冊快照。
 */
data class FrameAlbumSnapshot(
    val albums: List<FrameAlbum>,
    val membershipsByMediaId: Map<String, Set<String>>,
    val visibleMediaIds: Set<String>,
    val hiddenMediaIds: Set<String>
)
