/*
 * Maps a distribution target to update and sign-in rules; UNIFIED_DEBUG and FRAME fail every
 * target-specific check.
 */
package com.example.bestphotoframe.foundation.distribution

object DistributionPolicy {
    fun requiresStoreManagedNativeUpdate(target: DistributionTarget): Boolean =
        target == DistributionTarget.GLOBAL_PHONE

    fun bundlesGoogleIdentity(target: DistributionTarget): Boolean =
        target == DistributionTarget.GLOBAL_PHONE

    fun bundlesWechatIdentity(target: DistributionTarget): Boolean =
        target == DistributionTarget.CN_PHONE

    /**
     * True for both phone targets; FRAME and UNIFIED_DEBUG return false.
     */
    fun requiresInteractiveAccountLogin(target: DistributionTarget): Boolean =
        target == DistributionTarget.CN_PHONE || target == DistributionTarget.GLOBAL_PHONE

    /**
     * Ignores target: always false.
     */
    fun permitsExecutableCodeHotUpdate(target: DistributionTarget): Boolean = false

    /**
     * Ignores target: always true.
     */
    fun permitsServerDeliveredResourcePacks(target: DistributionTarget): Boolean = true
}
