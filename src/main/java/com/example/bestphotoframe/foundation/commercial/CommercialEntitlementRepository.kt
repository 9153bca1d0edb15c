/*
 * Resolves this device's commercial identity, asks the cloud API for its lifetime ad-free
 * entitlement or an order, and writes any positive or authoritative answer into the local
 * entitlement store. The blocking refresh does the real work, and the suspend functions run work
 * like it on the IO dispatcher. Every network call returns a Result, so identity failures, API
 * errors and cache write failures all come back as failures rather than being thrown.
 */
package com.example.bestphotoframe.foundation.commercial

import android.content.Context
import android.os.Build
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommercialEntitlementRepository(
    context: Context,
    baseUrl: String = CloudApiEndpoint.forContext(context),
) {
    /**
     * Holding the application context keeps the repository from retaining an Activity.
     */
    private val appContext = context.applicationContext
    private val identityProvider = CommercialDeviceIdentityProvider(appContext)
    private val store = CommercialEntitlementStore(appContext)
    private val api = CommercialApiClient(baseUrl)

    suspend fun refreshLocalDeviceStatus(): Result<DeviceAdEntitlementState> = withContext(Dispatchers.IO) {
        refreshLocalDeviceStatusBlocking()
    }

    /**
     * Blocks on network and disk, so call it off the main thread. On success the state is re-read
     * after caching, so it is always AD_FREE or FREE_WITH_ADS, never UNKNOWN.
     */
    fun refreshLocalDeviceStatusBlocking(): Result<DeviceAdEntitlementState> = runCatching {
        // getOrThrow turns an identity failure into an exception that runCatching returns as a
        // failure.
        val identity = identityProvider.resolve().getOrThrow()
        val entitlement = api.deviceStatus(
            commercialDeviceId = identity.commercialDeviceId,
            model = Build.MODEL,
            appVersion = currentVersionName(),
        )
        // The server answer overwrites the cache either way, so a false reply downgrades a device
        // previously cached as ad-free.
        store.cacheAuthoritativeStatus(entitlement.adFreeLifetime)
        store.state()
    }

    suspend fun createLocalDeviceOrder(): Result<CloudCommercialOrder> = withContext(Dispatchers.IO) {
        runCatching {
            val identity = identityProvider.resolve().getOrThrow()
            api.createAdFreeOrder(
                commercialDeviceId = identity.commercialDeviceId,
                model = Build.MODEL,
                appVersion = currentVersionName(),
                paymentSurface = "PAD_QR",
            ).also { order ->
                if (order.adFreeLifetime) {
                    store.cacheAuthoritativeStatus(true)
                }
            }
        }
    }

    suspend fun orderStatus(order: CloudCommercialOrder): Result<CloudCommercialOrderStatus> = withContext(Dispatchers.IO) {
        runCatching {
            api.orderStatus(
                orderId = requireNotNull(order.orderId),
                statusToken = requireNotNull(order.statusToken),
            ).also { status ->
                if (status.adFreeLifetime) {
                    store.cacheAuthoritativeStatus(true)
                }
            }
        }
    }

    fun commercialDeviceIdentity(): Result<CommercialDeviceIdentity> = identityProvider.resolve()

    fun localState(): DeviceAdEntitlementState = store.state()

    /**
     * A missing versionName or a failed lookup yields null rather than failing the request.
     */
    private fun currentVersionName(): String? = runCatching {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
    }.getOrNull()
}
