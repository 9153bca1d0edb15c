package com.example.bestphotoframe.foundation.catalog

import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun setPhotoAlbumsCoroutine(
    probe: DiscoveredFrame,
    mediaId: String,
    albumIds: List<String>,
    client: PhoneFrameCatalogClient
): Result<RemoteFramePhotoAlbumsResult> {
    return runCatching {
        val payload = JSONObject()
            .put("mediaId", mediaId)
            .put("albumIds", JSONArray().apply { albumIds.distinct().forEach { put(it) } })
        val body = client.request(probe, "SET_PHOTO_ALBUMS", payload)
        // Fields come from the reply; a missing key throws, giving a failed Result.
        RemoteFramePhotoAlbumsResult(
            body.getString("mediaId"),
            client.toStringList(body.getJSONArray("albumIds"))
        )
    }
}
