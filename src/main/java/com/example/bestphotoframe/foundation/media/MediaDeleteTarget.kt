/*
 * What a delete acts on; MediaDeletePolicy maps each to storage locations.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaDeleteTarget {
    FRAME_LOCAL_COPY,
    CLOUD_BACKUP_COPY,
    FAMILY_MEDIA_ASSET,
}
