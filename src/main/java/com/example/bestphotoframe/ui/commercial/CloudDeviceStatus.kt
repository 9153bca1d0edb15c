/*
 * Asks the commercial API for a device's cloud status, using the id and model from a remote status
 * record and passing null as the third argument.
 */
package com.example.bestphotoframe.ui.commercial

import com.example.bestphotoframe.foundation.catalog.RemoteCommercialDeviceStatus
import com.example.bestphotoframe.foundation.commercial.CloudCommercialDeviceStatus
import com.example.bestphotoframe.foundation.commercial.CommercialApiClient

internal fun cloudDeviceStatus(
    commercialApi: CommercialApiClient,
    remote: RemoteCommercialDeviceStatus,
): CloudCommercialDeviceStatus =
    commercialApi.deviceStatus(
        remote.commercialDeviceId,
        remote.model,
        null,
    )
