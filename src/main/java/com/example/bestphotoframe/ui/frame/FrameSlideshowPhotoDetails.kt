/*
 * Details for one slide, with times in epoch milliseconds; the capture time and note may be null.
 */
package com.example.bestphotoframe.ui.frame

internal data class FrameSlideshowPhotoDetails(
    val note: String?,
    val capturedAtEpochMillis: Long?,
    val receivedAtEpochMillis: Long,
    val albumNames: List<String>,
    val activeAlbumDescription: String?,
)
