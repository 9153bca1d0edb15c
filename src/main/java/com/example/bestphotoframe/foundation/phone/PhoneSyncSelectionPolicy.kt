/*
 * Decides whether a photo belongs to a sync session's selection.
 */
package com.example.bestphotoframe.foundation.phone

object PhoneSyncSelectionPolicy {
    fun contains(session: PhoneSyncSession, photo: RecentPhoto): Boolean {
        return when {
            // A non-empty explicit key set overrides the range; otherwise range membership
            // decides.
            session.explicitSourceKeys.isNotEmpty() -> photo.sourceKey in session.explicitSourceKeys
            else -> PhoneMediaScanPolicy.contains(session.range, photo)
        }
    }
}
