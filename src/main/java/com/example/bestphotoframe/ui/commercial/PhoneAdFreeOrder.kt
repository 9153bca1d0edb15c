/*
 * Creates an ad-free order for a frame found from the phone. It sends the frame's commercial
 * device id and model, null as the third argument and the fixed tag "PHONE_NEARBY".
 */
package com.example.bestphotoframe.ui.commercial

import com.example.bestphotoframe.foundation.commercial.CloudCommercialOrder
import com.example.bestphotoframe.foundation.commercial.CommercialApiClient

internal fun createPhoneAdFreeOrder(
    commercialApi: CommercialApiClient,
    target: PhoneCommercialFrame,
): CloudCommercialOrder {
    return commercialApi.createAdFreeOrder(
        target.remoteStatus.commercialDeviceId,
        target.remoteStatus.model,
        null,
        "PHONE_NEARBY",
    )
}
