/*
 * Five upgrade levels; their ordinals follow this declared order, NORMAL first,
 * PROTOCOL_INCOMPATIBLE last.
 */
package com.example.bestphotoframe.foundation.protocol

enum class UpgradePolicy {
    NORMAL,
    RECOMMENDED,
    REQUIRED_SOON,
    REQUIRED_NOW,
    PROTOCOL_INCOMPATIBLE,
}
