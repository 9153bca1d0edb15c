/*
 * Creates an album through the repository and wraps either the new album or any thrown exception
 * in a Result, instead of letting the exception propagate.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository

internal fun createAlbumResult(
    repository: PhotoOrganizationRepository,
    name: String,
    description: String,
): Result<FrameAlbum> = runCatching {
    repository.createAlbum(name = name, description = description)
}
