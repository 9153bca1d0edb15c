/*
 * Loads the transferable media from the repository, records the scan with the tracker, and returns
 * the photos paired with whatever discovery range the tracker reports.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.PhoneMediaScanTracker
import com.example.bestphotoframe.foundation.phone.PhotoDiscoveryRange
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository

private suspend fun recentScanResult(
    context: Context,
    scanTracker: PhoneMediaScanTracker
): Pair<List<RecentPhoto>, PhotoDiscoveryRange?> {
    val photos = RecentPhotoRepository(context).loadTransferMedia()
    // Recording follows loading because the tracker is given the freshly loaded list; a null range
    // is returned unchanged.
    val newRange = scanTracker.recordScan(photos)
    return photos to newRange
}
