package com.example.bestphotoframe.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** DataRepository over the device's recent media: the names of the newest items. */
class MediaDataRepository(private val mediaRepository: MediaRepository) : DataRepository {
    override val data: Flow<List<String>> = flow {
        emit(mediaRepository.loadRecentMedia().items.map { it.displayName })
    }
}
