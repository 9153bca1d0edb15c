/*
 * State of one organizing pass: its batch keys, mode, picked keys and start time.
 */
package com.example.bestphotoframe.foundation.phone

data class PhoneOrganizerSession(
    val batchSourceKeys: List<String>,
    val pickMode: PhoneOrganizerPickMode,
    val pickedSourceKeys: Set<String>,
    val startedAtEpochMillis: Long,
)
