/*
 * One entry of a phone-side batch, identified by content uri and source key, starting PENDING with
 * no error message.
 */
package com.example.bestphotoframe.foundation.phone

import android.net.Uri

data class BatchItem(
    val uri: Uri,
    val displayName: String,
    val sourceKey: String,
    val sizeBytes: Long,
    val status: BatchItemStatus = BatchItemStatus.PENDING,
    val errorMessage: String? = null
)
