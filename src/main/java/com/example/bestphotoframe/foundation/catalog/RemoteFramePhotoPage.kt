/*
 * One page of RemoteFramePhoto items with a total count and an optional next offset.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFramePhotoPage(
    val items: List<RemoteFramePhoto>,
    val total: Int,
    val nextOffset: Int?,
)
