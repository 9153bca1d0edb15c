/*
 * Bundles a family summary with a device summary named phoneDevice.
 */
package com.example.bestphotoframe.foundation.family

data class FamilySelectionResult(
    val family: CloudFamilySummary,
    val phoneDevice: CloudFamilyDeviceSummary,
)
