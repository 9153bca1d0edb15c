package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository

/**
 * Suspends until the repository refresh finishes.
 */
private suspend fun refreshTransferHistory(repository: TransferHistoryRepository) {
    repository.refresh()
}
