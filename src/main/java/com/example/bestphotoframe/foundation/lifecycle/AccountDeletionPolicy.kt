/*
 * Decides from the count of active families the account owns whether it can be deleted. Zero
 * allows deletion with no reasons, and any positive count blocks it.
 */
package com.example.bestphotoframe.foundation.lifecycle

object AccountDeletionPolicy {
    fun evaluate(ownedActiveFamilyCount: Int): AccountDeletionCheck {
        // A negative count throws IllegalArgumentException. For example, a count of 3 still yields
        // only one block reason.
        require(ownedActiveFamilyCount >= 0)
        if (ownedActiveFamilyCount > 0) {
            return AccountDeletionCheck(
                allowed = false,
                blockReasons = listOf(AccountDeletionBlockReason.OWNED_FAMILY_REQUIRES_TRANSFER_OR_DELETE),
            )
        }
        return AccountDeletionCheck(allowed = true, blockReasons = emptyList())
    }
}
