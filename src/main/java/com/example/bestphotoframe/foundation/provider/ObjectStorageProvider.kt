/*
 * A storage provider that suspends to turn an UploadGrantRequest into an UploadGrant.
 */
package com.example.bestphotoframe.foundation.provider

interface ObjectStorageProvider {
    val providerId: String
    suspend fun createUploadGrant(request: UploadGrantRequest): UploadGrant
}
