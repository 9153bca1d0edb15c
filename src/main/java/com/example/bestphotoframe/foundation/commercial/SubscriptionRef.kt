/*
 * Links one subscription to its paying user, family and plan; the provider's subscription ID and
 * the period end may be null.
 */
package com.example.bestphotoframe.foundation.commercial

data class SubscriptionRef(
    val subscriptionId: String, val payerUserId: String, val familyId: String,
    val planId: String, val status: SubscriptionStatus, val provider: String,
    val providerSubscriptionId: String?, val currentPeriodEndsAtEpochMillis: Long?
)
