/*
 * Control signal for a running sync; NONE means no pause or stop requested.
 */
package com.example.bestphotoframe.foundation.phone

enum class PhoneSyncControlRequest {
    NONE,
    PAUSE,
    STOP,
}
