/*
 * The options a family owner has: transfer ownership to someone else, or delete the family.
 */
package com.example.bestphotoframe.foundation.lifecycle

enum class FamilyOwnershipAction {
    TRANSFER_OWNER,
    DELETE_FAMILY,
}
