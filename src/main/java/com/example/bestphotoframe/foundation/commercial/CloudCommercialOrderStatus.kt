/*
 * Immutable record of one order's device, product, status and ad-free-lifetime flag.
 */
package com.example.bestphotoframe.foundation.commercial

data class CloudCommercialOrderStatus(
    val orderId: String,
    val commercialDeviceId: String,
    val product: String,
    val status: String,
    val adFreeLifetime: Boolean,
)
