/*
 * Names the family and the placement for which an ad is requested.
 */
package com.example.bestphotoframe.foundation.provider

data class AdRequest(
    val familyId: String,
    val placement: String,
)
