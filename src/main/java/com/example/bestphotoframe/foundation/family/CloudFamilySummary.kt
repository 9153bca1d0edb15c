/*
 * Holds a family's id, name, role string, and member and device counts.
 */
package com.example.bestphotoframe.foundation.family

data class CloudFamilySummary(
    val id: String,
    val name: String,
    val role: String,
    val memberCount: Int,
    val deviceCount: Int,
)
