/*
 * Keeps status and detail; status 401 with detail "x" gives message "cloud_api_error:401:x".
 */
package com.example.bestphotoframe.foundation.cloud

class CloudApiException(
    val statusCode: Int,
    val detail: String,
) : Exception("cloud_api_error:$statusCode:$detail")
