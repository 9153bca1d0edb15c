package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository

/**
 * Runs on the caller's thread; nothing here switches dispatcher.
 */
internal fun refreshTransferHistory(repository: TransferHistoryRepository) {
    repository.refresh()
}
