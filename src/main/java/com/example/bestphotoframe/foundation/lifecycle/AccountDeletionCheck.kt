/*
 * The result of a deletion check: whether deletion may go ahead, plus every reason blocking it.
 */
package com.example.bestphotoframe.foundation.lifecycle

data class AccountDeletionCheck(
    val allowed: Boolean,
    val blockReasons: List<AccountDeletionBlockReason>,
)
