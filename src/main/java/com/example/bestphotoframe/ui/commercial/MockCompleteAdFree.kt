/*
 * Completes an order through the commercial API's mock path with the given token and reports
 * whether it granted lifetime ad-free.
 */
package com.example.bestphotoframe.ui.commercial

import com.example.bestphotoframe.foundation.commercial.CommercialApiClient

internal fun mockCompleteAdFreeLifetime(
    commercialApi: CommercialApiClient,
    orderId: String,
    mockToken: String,
): Boolean {
    return commercialApi.mockCompleteOrder(
        orderId,
        mockToken,
    ).adFreeLifetime
}
