/*
 * Orders frame albums by ascending sortOrder; compareValues places a null sortOrder before any
 * value.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.FrameAlbum

internal class FrameAlbumSortOrderComparator : Comparator<FrameAlbum> {
    override fun compare(a: FrameAlbum, b: FrameAlbum): Int = compareValues(a.sortOrder, b.sortOrder)
}
