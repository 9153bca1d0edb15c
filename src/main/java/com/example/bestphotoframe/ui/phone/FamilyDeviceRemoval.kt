/*
 * Unbinds one device from a family and writes the outcome into the screen's shared states. Success
 * re-fetches the list, sets the removed message and closes the dialog; any failure leaves the
 * dialog open with the mapped error text, and finally always clears the busy id.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.family.CloudFamilyDeviceSummary
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.family.CloudFamilySummary

internal suspend fun removeFamilyDevice(
    repository: CloudFamilyRepository,
    currentFamily: CloudFamilySummary,
    device: CloudFamilyDeviceSummary,
    devices: MutableState<List<CloudFamilyDeviceSummary>>,
    messageRes: MutableState<Int?>,
    pendingRemove: MutableState<CloudFamilyDeviceSummary?>,
    busyDeviceId: MutableState<String?>,
) {
    try {
        repository.unbindDeviceFromFamily(currentFamily.id, device.deviceId)
        // A successful unbind followed by a failed re-fetch still lands in catch.
        devices.value = repository.listFamilyDevices(currentFamily.id)
        messageRes.value = R.string.bpf_family_devices_removed
        pendingRemove.value = null
    } catch (error: Throwable) {
        messageRes.value = familyDeviceErrorMessageRes(error)
    } finally {
        busyDeviceId.value = null
    }
}
