/*
 * Lists the two roles a family membership can carry.
 */
package com.example.bestphotoframe.foundation.identity

enum class FamilyRole {
    OWNER,
    MEMBER
}
