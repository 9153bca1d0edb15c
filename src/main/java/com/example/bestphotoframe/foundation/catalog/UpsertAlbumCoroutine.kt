package com.example.bestphotoframe.foundation.catalog

import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

import org.json.JSONObject

internal suspend fun upsertAlbumCoroutine(
    probe: DiscoveredFrame,
    albumId: String?,
    name: String,
    description: String?,
    client: PhoneFrameCatalogClient
): Result<RemoteFrameAlbum> {
    return runCatching {
        val payload = JSONObject()
            .put("name", name)
            .apply {
                // A null or blank albumId is omitted from the payload entirely.
                if (!albumId.isNullOrBlank()) put("albumId", albumId)
            }
            .put("description", description)
        client.parseAlbum(client.request(probe, "UPSERT_ALBUM", payload))
    }
}
