/*
 * Enumerates seven update phases, from checking through install or error.
 */
package com.example.bestphotoframe.ui.update

enum class UpdatePhase {
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    WAITING_PERMISSION,
    READY_TO_INSTALL,
    ERROR
}
