/*
 * Immutable order record in which commercialDeviceId, product, status, adFreeLifetime and
 * amountFen are required, while the order id, status token and payment fields may be null.
 */
package com.example.bestphotoframe.foundation.commercial

data class CloudCommercialOrder(
    val orderId: String?,
    val commercialDeviceId: String,
    val product: String,
    val status: String,
    val adFreeLifetime: Boolean,
    val amountFen: Int,
    val statusToken: String?,
    val paymentProvider: String?,
    val paymentQrContent: String?,
    val mockPaymentUrl: String?,
    val mockCompleteToken: String?,
)
