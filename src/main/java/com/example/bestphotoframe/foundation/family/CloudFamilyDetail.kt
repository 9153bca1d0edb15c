/*
 * Holds one family's parsed details, including its member and device lists.
 */
package com.example.bestphotoframe.foundation.family

data class CloudFamilyDetail(
    val id: String,
    val name: String,
    val role: String,
    val members: List<CloudFamilyMemberSummary>,
    val devices: List<CloudFamilyDeviceSummary>,
)
