/*
 * Targets DistributionPolicy checks to choose update and sign-in rules.
 */
package com.example.bestphotoframe.foundation.distribution

enum class DistributionTarget {
    UNIFIED_DEBUG,
    CN_PHONE,
    GLOBAL_PHONE,
    FRAME
}
