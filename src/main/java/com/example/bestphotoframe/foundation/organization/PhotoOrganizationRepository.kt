/*
 * Keeps albums, per-photo metadata and photo-to-album memberships in the app database, next to the
 * photos recorded in the inbox table. Every public method is @Synchronized and blocks its caller
 * with runBlocking on Dispatchers.IO, so calls on one instance run one at a time and must come
 * from a thread that may block. The lock belongs to the instance, but the generation counter is
 * shared by all instances. Each album, membership or metadata edit ends with
 * publishOrganizationChange. getPhotoMetadata can still insert a default metadata row without
 * publishing anything.
 */
package com.example.bestphotoframe.foundation.organization

import android.content.Context
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameAlbumEntity
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.database.FramePhotoAlbumEntity
import com.example.bestphotoframe.foundation.database.FramePhotoMetadataEntity
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class PhotoOrganizationRepository(context: Context) {
    companion object {
        /**
         * Held in the companion so every repository instance bumps the same counter. It starts at
         * 0 and rises by one per published change, so observers only need to notice that the value
         * changed.
         */
        private val sharedGeneration = MutableStateFlow(0)
        val generation: StateFlow<Int> = sharedGeneration.asStateFlow()
    }

    /**
     * Only the application context is kept, so the repository never holds an Activity alive; it
     * serves both the database lookup and mirror refreshes.
     */
    private val appContext = context.applicationContext
    private val database = BestPhotoFrameDatabase.get(appContext)

    /**
     * The calling thread waits for the DAO read on the IO dispatcher while holding this instance's
     * lock.
     */
    @Synchronized
    fun listAlbums(): List<FrameAlbum> = runBlocking(Dispatchers.IO) {
        database.frameAlbumDao().listAll().map { it.toModel() }
    }

    @Synchronized
    fun createAlbum(
        name: String,
        description: String? = null,
        locationText: String? = null,
        startDateEpochMillis: Long? = null,
        endDateEpochMillis: Long? = null
    ): FrameAlbum {
        val trimmedName = name.trim()
        // Trimming happens before the check, so a name such as "   " fails here with
        // IllegalArgumentException "album_name_required".
        require(trimmedName.isNotEmpty()) { "album_name_required" }
        val now = System.currentTimeMillis()
        return runBlocking(Dispatchers.IO) {
            val dao = database.frameAlbumDao()
            // A new album starts with no cover and slideshow enabled, and it sorts after every
            // existing album. With sort orders 0, 1 and 4 it gets 5; with no albums it gets 0.
            val entity = FrameAlbumEntity(
                albumId = UUID.randomUUID().toString(),
                name = trimmedName,
                description = description.normalizedNullable(),
                coverMediaId = null,
                startDateEpochMillis = startDateEpochMillis,
                endDateEpochMillis = endDateEpochMillis,
                locationText = locationText.normalizedNullable(),
                slideshowEnabled = true,
                sortOrder = dao.listAll().maxOfOrNull(FrameAlbumEntity::sortOrder)?.plus(1) ?: 0,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now
            )
            dao.put(entity)
            publishOrganizationChange()
            entity.toModel()
        }
    }

    @Synchronized
    fun updateAlbum(
        albumId: String,
        name: String,
        description: String?,
        coverMediaId: String?,
        startDateEpochMillis: Long?,
        endDateEpochMillis: Long?,
        locationText: String?,
        slideshowEnabled: Boolean,
        sortOrder: Int
    ): FrameAlbum {
        val trimmedName = name.trim()
        require(trimmedName.isNotEmpty()) { "album_name_required" }
        return runBlocking(Dispatchers.IO) {
            val dao = database.frameAlbumDao()
            // A missing album throws IllegalStateException "album_not_found". copy keeps albumId
            // and createdAtEpochMillis, but every editable field is replaced. Callers must pass
            // current values for anything they want kept, and a null or blank text clears it.
            val current = dao.get(albumId) ?: error("album_not_found")
            val updated = current.copy(
                name = trimmedName,
                description = description.normalizedNullable(),
                coverMediaId = coverMediaId.normalizedNullable(),
                startDateEpochMillis = startDateEpochMillis,
                endDateEpochMillis = endDateEpochMillis,
                locationText = locationText.normalizedNullable(),
                slideshowEnabled = slideshowEnabled,
                sortOrder = sortOrder,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
            dao.put(updated)
            publishOrganizationChange()
            updated.toModel()
        }
    }

    @Synchronized
    fun deleteAlbum(albumId: String) {
        runBlocking(Dispatchers.IO) {
            // Memberships and the album row are deleted in one transaction, so either both go or
            // neither does.
            database.runInTransaction {
                database.framePhotoAlbumDao().deleteForAlbum(albumId)
                database.frameAlbumDao().delete(albumId)
            }
            publishOrganizationChange()
        }
    }

    // 사진은 건드리지 않고 앨범과 분류 메타데이터만 제거한다.
    @Synchronized
    fun clearAllOrganization() {
        runBlocking(Dispatchers.IO) {
            // All three deletes commit together, so no membership or metadata row outlives its
            // album table.
            database.runInTransaction {
                database.framePhotoAlbumDao().deleteAll()
                database.framePhotoMetadataDao().deleteAll()
                database.frameAlbumDao().deleteAll()
            }
        }
        publishOrganizationChange()
    }

    @Synchronized
    fun deletePhotoOrganization(mediaId: String) {
        runBlocking(Dispatchers.IO) {
            // Nothing checks that the photo is still in the inbox, so this also cleans up after
            // the inbox row is gone.
            database.runInTransaction {
                database.framePhotoAlbumDao().deleteForPhoto(mediaId)
                database.framePhotoMetadataDao().delete(mediaId)
            }
            publishOrganizationChange()
        }
    }

    /**
     * This is not a pure read. If no row exists, a default one is stored, and a mediaId missing
     * from the inbox throws "frame_photo_not_found".
     */
    @Synchronized
    fun getPhotoMetadata(mediaId: String): FramePhotoMetadata =
        runBlocking(Dispatchers.IO) { ensurePhotoMetadataEntity(mediaId).toModel() }

    @Synchronized
    fun updatePhotoMetadata(
        mediaId: String,
        title: String?,
        note: String?,
        capturedAtEpochMillis: Long?,
        locationText: String?,
        favorite: Boolean
    ): FramePhotoMetadata = runBlocking(Dispatchers.IO) {
        val dao = database.framePhotoMetadataDao()
        // Ensuring the row first means a fresh entry gets its createdAt from the inbox receipt
        // time before the edit overwrites the editable fields.
        val updated = ensurePhotoMetadataEntity(mediaId).copy(
            title = title.normalizedNullable(),
            note = note.normalizedNullable(),
            capturedAtEpochMillis = capturedAtEpochMillis,
            locationText = locationText.normalizedNullable(),
            favorite = favorite,
            updatedAtEpochMillis = System.currentTimeMillis()
        )
        dao.put(updated)
        publishOrganizationChange()
        updated.toModel()
    }

    @Synchronized
    fun addPhotoToAlbum(mediaId: String, albumId: String, sortOrder: Int = 0) {
        runBlocking(Dispatchers.IO) {
            // The photo and album are both validated before anything is written. The metadata row
            // is then ensured, so every photo placed in an album also has metadata.
            requirePhotoExists(mediaId)
            check(database.frameAlbumDao().get(albumId) != null) { "album_not_found" }
            ensurePhotoMetadataEntity(mediaId)
            database.framePhotoAlbumDao().put(
                FramePhotoAlbumEntity(
                    mediaId = mediaId,
                    albumId = albumId,
                    sortOrder = sortOrder,
                    addedAtEpochMillis = System.currentTimeMillis()
                )
            )
            publishOrganizationChange()
        }
    }

    @Synchronized
    fun removePhotoFromAlbum(mediaId: String, albumId: String) {
        runBlocking(Dispatchers.IO) {
            // There is no existence check, so removing a pair that was never linked still bumps
            // the generation.
            database.framePhotoAlbumDao().delete(mediaId, albumId)
            publishOrganizationChange()
        }
    }

    @Synchronized
    fun listAlbumsForPhoto(mediaId: String): List<FramePhotoAlbumMembership> =
        runBlocking(Dispatchers.IO) {
            database.framePhotoAlbumDao().listForPhoto(mediaId).map { it.toModel() }
        }

    @Synchronized
    fun listPhotosForAlbum(albumId: String): List<FramePhotoAlbumMembership> =
        runBlocking(Dispatchers.IO) {
            database.framePhotoAlbumDao().listForAlbum(albumId).map { it.toModel() }
        }

    /**
     * This takes no lock itself; it relies on callers already holding the instance lock inside
     * runBlocking on IO. An existing row comes back unchanged. Otherwise a default row is written
     * and returned.
     */
    private fun ensurePhotoMetadataEntity(mediaId: String): FramePhotoMetadataEntity {
        val dao = database.framePhotoMetadataDao()
        dao.get(mediaId)?.let { return it }
        val photo = requirePhotoExists(mediaId)
        val now = System.currentTimeMillis()
        return FramePhotoMetadataEntity(
            mediaId = mediaId,
            title = null,
            note = null,
            capturedAtEpochMillis = null,
            locationText = null,
            favorite = false,
            createdAtEpochMillis = photo.receivedAtEpochMillis.takeIf { it > 0L } ?: now,
            updatedAtEpochMillis = now
        ).also(dao::put)
    }

    /**
     * This loads every inbox row and scans them linearly, so its cost grows with the inbox size.
     */
    private fun requirePhotoExists(mediaId: String): FrameInboxEntity =
        database.frameInboxDao().listAll().firstOrNull { it.mediaId == mediaId }
            ?: error("frame_photo_not_found")

    private fun FramePhotoMetadataEntity.toModel() = FramePhotoMetadata(
        mediaId = mediaId,
        title = title,
        note = note,
        capturedAtEpochMillis = capturedAtEpochMillis,
        locationText = locationText,
        favorite = favorite,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis
    )

    private fun FrameAlbumEntity.toModel() = FrameAlbum(
        albumId = albumId,
        name = name,
        description = description,
        coverMediaId = coverMediaId,
        startDateEpochMillis = startDateEpochMillis,
        endDateEpochMillis = endDateEpochMillis,
        locationText = locationText,
        slideshowEnabled = slideshowEnabled,
        sortOrder = sortOrder,
        createdAtEpochMillis = createdAtEpochMillis,
        updatedAtEpochMillis = updatedAtEpochMillis
    )

    private fun FramePhotoAlbumEntity.toModel() = FramePhotoAlbumMembership(
        mediaId = mediaId,
        albumId = albumId,
        sortOrder = sortOrder,
        addedAtEpochMillis = addedAtEpochMillis
    )

    /**
     * "  hi " becomes "hi", while "   " and null both become null, so blank input clears a field
     * instead of storing whitespace.
     */
    private fun String?.normalizedNullable(): String? =
        this?.trim()?.takeIf(String::isNotEmpty)

    // 세대 번호를 올려 구독자에게 변경을 알리고 저장소 미러 갱신을 요청한다.
    private fun publishOrganizationChange() {
        // update retries a compare-and-set, so increments from different instances running at the
        // same time are not lost.
        sharedGeneration.update { it + 1 }
        FrameStorageMirror.requestRefresh(appContext)
    }
}
