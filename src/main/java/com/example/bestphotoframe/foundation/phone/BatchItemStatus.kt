/*
 * Status of a BatchItem; new items default to PENDING.
 */
package com.example.bestphotoframe.foundation.phone

enum class BatchItemStatus {
    PENDING,
    SENDING,
    SUCCESS,
    FAILED
}
