/*
 * Wraps the commercial HTTP API for device entitlement status, ad-free order creation, order
 * status polling and mock order completion. Each public call builds a JSON body and sends it
 * through requestObject, which POSTs to the API and checks for one expected status code. The parse
 * functions then map the response into result types. A status code other than the expected one
 * raises CloudApiException with the response text. A missing required key raises the JSON
 * library's exception.
 */
package com.example.bestphotoframe.foundation.commercial

import com.example.bestphotoframe.foundation.cloud.CloudApiException
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class CommercialApiClient(baseUrl: String) {
    private val baseUrl = baseUrl.trimEnd('/')

    fun deviceStatus(
        commercialDeviceId: String,
        model: String?,
        appVersion: String?
    ): CloudCommercialDeviceStatus {
        val body = deviceBody(commercialDeviceId, model, appVersion)
        return parseDeviceStatus(requestObject("POST", "/api/v1/commercial/devices/status", body, 200))
    }

    fun createAdFreeOrder(
        commercialDeviceId: String,
        model: String?,
        appVersion: String?,
        paymentSurface: String = PAYMENT_SURFACE_PAD_QR
    ): CloudCommercialOrder {
        // Uses the same device fields as deviceStatus, plus the fixed product and the chosen
        // payment surface.
        val body = deviceBody(commercialDeviceId, model, appVersion)
            .put("product", PRODUCT_AD_FREE_LIFETIME)
            .put("payment_surface", paymentSurface)
        // Order creation only succeeds on 201, so a 200 from this endpoint is still thrown as
        // CloudApiException.
        return parseOrder(requestObject("POST", "/api/v1/commercial/orders", body, 201))
    }

    /**
     * orderId is percent-encoded so that a "/" or a space in it cannot change which path is
     * called.
     */
    fun orderStatus(orderId: String, statusToken: String): CloudCommercialOrderStatus {
        val body = JSONObject().put("status_token", statusToken)
        return parseOrderStatus(
            requestObject(
                "POST",
                "/api/v1/commercial/orders/${encodePathSegment(orderId)}/status",
                body,
                200
            )
        )
    }

    fun mockCompleteOrder(orderId: String, mockCompleteToken: String): CloudCommercialOrderStatus {
        val body = JSONObject().put("mock_complete_token", mockCompleteToken)
        return parseOrderStatus(
            requestObject(
                "POST",
                "/api/v1/commercial/orders/${encodePathSegment(orderId)}/mock-complete",
                body,
                200
            )
        )
    }

    private fun deviceBody(
        commercialDeviceId: String,
        model: String?,
        appVersion: String?
    ): JSONObject {
        // A missing model or app version is sent as JSON null, so all four keys are always present
        // in the body.
        return JSONObject()
            .put("commercial_device_id", commercialDeviceId)
            .put("platform", "ANDROID")
            .put("model", model ?: JSONObject.NULL)
            .put("app_version", appVersion ?: JSONObject.NULL)
    }

    private fun parseDeviceStatus(root: JSONObject): CloudCommercialDeviceStatus {
        return CloudCommercialDeviceStatus(
            commercialDeviceId = root.getString("commercial_device_id"),
            adFreeLifetime = root.getBoolean("ad_free_lifetime"),
            entitlementStatus = root.getString("entitlement_status")
        )
    }

    /**
     * Only the ids in the nested types, product, status and the entitlement flag are required
     * here. orderId may come back null, and amountFen defaults to 0 when absent.
     */
    private fun parseOrder(root: JSONObject): CloudCommercialOrder {
        return CloudCommercialOrder(
            orderId = root.optNullableString("order_id"),
            commercialDeviceId = root.getString("commercial_device_id"),
            product = root.getString("product"),
            status = root.getString("status"),
            adFreeLifetime = root.getBoolean("ad_free_lifetime"),
            amountFen = root.optInt("amount_fen", 0),
            statusToken = root.optNullableString("status_token"),
            paymentProvider = root.optNullableString("payment_provider"),
            // Falls back to the mock payment URL when no QR content is provided
            paymentQrContent = root.optNullableString("payment_qr_content")
                ?: root.optNullableString("mock_payment_url"),
            mockPaymentUrl = root.optNullableString("mock_payment_url"),
            mockCompleteToken = root.optNullableString("mock_complete_token")
        )
    }

    /**
     * Unlike parseOrder, this requires order_id.
     */
    private fun parseOrderStatus(root: JSONObject): CloudCommercialOrderStatus {
        return CloudCommercialOrderStatus(
            orderId = root.getString("order_id"),
            commercialDeviceId = root.getString("commercial_device_id"),
            product = root.getString("product"),
            status = root.getString("status"),
            adFreeLifetime = root.getBoolean("ad_free_lifetime")
        )
    }

    private fun requestObject(
        method: String,
        path: String,
        body: JSONObject?,
        expectedStatus: Int
    ): JSONObject {
        val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // With redirects off, a 3xx comes back as its own code and fails the expectedStatus
            // check.
            instanceFollowRedirects = false
            connectTimeout = CONNECT_TIMEOUT_MILLIS
            readTimeout = READ_TIMEOUT_MILLIS
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            // Reading responseCode sends the request and waits for the reply, within the read
            // timeout.
            val code = connection.responseCode
            // Error responses are read from errorStream, which can be null; orEmpty then leaves an
            // empty string for the exception text.
            val responseText = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            if (code != expectedStatus) {
                throw CloudApiException(code, responseText)
            }
            // A blank body on the expected code parses as an empty object. The parse function then
            // fails on its first required key.
            return JSONObject(responseText.ifBlank { "{}" })
        } finally {
            // Runs after both success and failure, so the connection is released before the result
            // or the exception leaves.
            connection.disconnect()
        }
    }

    /**
     * Treats a missing key, JSON null and a blank string all as null. The isNull check comes
     * before optString so that JSON null never reaches it.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key, "").takeIf { it.isNotBlank() }
    }

    private fun encodePathSegment(raw: String): String {
        // URLEncoder uses form encoding, which turns spaces into "+". A literal "+" is already
        // "%2B", so only spaces are changed. For example, "a b/c" becomes "a%20b%2Fc".
        return URLEncoder.encode(raw, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }

    companion object {
        const val PAYMENT_SURFACE_PHONE_NEARBY = "PHONE_NEARBY"
        /**
         * This is the default surface for createAdFreeOrder.
         */
        const val PAYMENT_SURFACE_PAD_QR = "PAD_QR"

        private const val PRODUCT_AD_FREE_LIFETIME = "AD_FREE_LIFETIME"
        private const val CONNECT_TIMEOUT_MILLIS = 8_000
        private const val READ_TIMEOUT_MILLIS = 12_000
    }
}
