package com.example.bestphotoframe.foundation.cloud

import android.content.Context
import java.net.URI

object CloudApiEndpoint {
    const val RELEASE_BASE_URL: String = "https://cloud-api.example"
    const val DEBUG_BASE_URL: String = "https://cloud-api.example"
    const val DIRECT_BASE_URL: String = "https://cloud-api.example"

    /**
     * System property naming a local server ("http://127.0.0.1:PORT") that stands in for the
     * cloud API and the update server; set only by runs and tests.
     */
    const val LOCAL_SERVER_PROPERTY: String = "bestphotoframe.localServer"

    /**
     * Returns RELEASE_BASE_URL, or the local server when LOCAL_SERVER_PROPERTY is set; context is
     * not read.
     */
    fun forContext(context: Context): String = redirect(RELEASE_BASE_URL)

    /**
     * Swaps the scheme, host and port of url for the local server's when LOCAL_SERVER_PROPERTY is
     * set; otherwise returns url unchanged.
     */
    fun redirect(url: String): String {
        val local = System.getProperty(LOCAL_SERVER_PROPERTY)?.trimEnd('/') ?: return url
        val uri = URI(url)
        return local + url.substring("${uri.scheme}://${uri.rawAuthority}".length)
    }
}
