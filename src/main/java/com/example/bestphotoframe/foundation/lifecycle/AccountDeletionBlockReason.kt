/*
 * The reasons an account deletion can be refused; the one listed is owning an active family.
 */
package com.example.bestphotoframe.foundation.lifecycle

enum class AccountDeletionBlockReason {
    OWNED_FAMILY_REQUIRES_TRANSFER_OR_DELETE,
}
