package com.example.bestphotoframe.foundation.catalog

import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

import org.json.JSONObject

internal suspend fun setPlaybackSourceCoroutine(
    probe: DiscoveredFrame,
    albumId: String?,
    client: PhoneFrameCatalogClient
): Result<RemoteFramePlaybackSource> {
    return runCatching {
        val payload = JSONObject()
        // Null or blank ids send an explicit JSON null; the key is always present.
        if (albumId.isNullOrBlank()) {
            payload.put("albumId", JSONObject.NULL)
        } else {
            payload.put("albumId", albumId)
        }
        val body = client.request(probe, "SET_PLAYBACK_SOURCE", payload)
        // A null, missing or whitespace-only albumId in the reply becomes null.
        RemoteFramePlaybackSource(
            if (body.isNull("albumId")) null else body.optString("albumId").trim().ifEmpty { null }
        )
    }
}
