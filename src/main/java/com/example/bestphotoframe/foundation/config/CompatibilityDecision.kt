/*
 * Lists the four outcomes that ClientCompatibilityPolicy.evaluate can return for a client build.
 */
package com.example.bestphotoframe.foundation.config

enum class CompatibilityDecision {
    SUPPORTED,
    UPDATE_AVAILABLE,
    UPDATE_REQUIRED,
    MAINTENANCE
}
