/*
 * Abstracts a source that emits successive lists of strings through a Flow for collectors.
 */
package com.example.bestphotoframe.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    val data: Flow<List<String>>
}
