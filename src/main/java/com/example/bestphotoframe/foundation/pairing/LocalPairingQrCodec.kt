/*
 * Encodes and decodes the pairing QR payload, a bpf-lan URI carrying a version, an IPv4 host, a
 * port and a device id as query parameters. It also picks a local IPv4 address. parse rejects
 * anything outside its checked ranges by returning null rather than throwing. localIpv4 shares no
 * state with the other two functions.
 */
package com.example.bestphotoframe.foundation.pairing

import android.net.Uri
import java.net.Inet4Address
import java.net.NetworkInterface

object LocalPairingQrCodec {
    data class Address(
        val host: String,
        val port: Int,
        val deviceId: String,
    )

    fun build(host: String, port: Int, deviceId: String): String {
        return Uri.Builder()
            .scheme("bpf-lan")
            .authority("pair")
            .appendQueryParameter("v", "1")
            .appendQueryParameter("host", host)
            .appendQueryParameter("port", port.toString())
            .appendQueryParameter("id", deviceId)
            .build()
            .toString()
    }

    /**
     * Any mismatch returns null. Any exception thrown inside runCatching also becomes null through
     * getOrNull.
     */
    fun parse(value: String): Address? {
        return runCatching {
            val uri = Uri.parse(value.trim())
            if (uri.scheme != "bpf-lan" || uri.authority != "pair") {
                return@runCatching null
            }
            if (uri.getQueryParameter("v") != "1") {
                return@runCatching null
            }
            val host = uri.getQueryParameter("host")?.takeIf { candidate ->
                val parts = candidate.split(".")
                parts.size == 4 && parts.all { part -> part.toIntOrNull()?.let { it in 0..255 } == true }
            } ?: return@runCatching null
            val port = uri.getQueryParameter("port")?.toIntOrNull()
                ?.takeIf { it in 1024..65535 }
                ?: return@runCatching null
            // The id is trimmed before the 8..128 length check, so surrounding whitespace neither
            // counts toward the length nor reaches Address.
            val deviceId = uri.getQueryParameter("id")?.trim()
                ?.takeIf { it.length in 8..128 }
                ?: return@runCatching null
            Address(host = host, port = port, deviceId = deviceId)
        }.getOrNull()
    }

    fun localIpv4(): String? {
        return runCatching {
            // Interfaces are skipped if they are down, are loopback, or have a lowercased name
            // starting with one of the listed prefixes. The filter runs before any addresses are
            // collected.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { networkInterface ->
                    networkInterface.isUp &&
                        !networkInterface.isLoopback &&
                        !networkInterface.name.lowercase().let { name ->
                            name.startsWith("rmnet") ||
                                name.startsWith("ccmni") ||
                                name.startsWith("pdp") ||
                                name.startsWith("tun") ||
                                name.startsWith("v4-")
                        }
                }
                .flatMap { networkInterface ->
                    networkInterface.inetAddresses.toList()
                        .filterIsInstance<Inet4Address>()
                        .filter { address -> address.isSiteLocalAddress && !address.isLoopbackAddress }
                        .map { address -> networkInterface.name to address }
                }
                // Prefer Wi-Fi, then hotspot, then Ethernet interfaces.
                .sortedBy { (name) ->
                    val normalized = name.lowercase()
                    // sortedBy is stable, so interfaces of equal rank keep enumeration order. For
                    // example, eth0 (rank 2) loses to wlan0 (rank 0). Unmatched names rank 5.
                    when {
                        normalized.startsWith("wlan") || normalized.startsWith("wifi") -> 0
                        normalized.startsWith("ap") || normalized.startsWith("swlan") -> 1
                        normalized.startsWith("eth") -> 2
                        else -> 5
                    }
                }
                .firstOrNull()?.second?.let { address -> address.hostAddress ?: "" }
        }.getOrNull()
    }
}
