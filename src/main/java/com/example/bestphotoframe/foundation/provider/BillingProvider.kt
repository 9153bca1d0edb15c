/*
 * A billing source named by providerId that suspends to refresh a family's subscription and return
 * its SubscriptionRef.
 */
package com.example.bestphotoframe.foundation.provider

import com.example.bestphotoframe.foundation.commercial.SubscriptionRef

interface BillingProvider {
    val providerId: String
    suspend fun refreshSubscription(familyId: String): SubscriptionRef
}
