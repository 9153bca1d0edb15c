/*
 * Suspends until the transfer history repository's refresh call returns.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository

internal suspend fun refreshTransferHistory(repository: TransferHistoryRepository) {
    repository.refresh()
}
