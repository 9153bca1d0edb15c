/*
 * Lists the phases a media transfer can report, including success and error.
 */
package com.example.bestphotoframe.foundation.transfer

enum class MediaTransferStatus {
    IDLE,
    FRAME_LISTENING,
    PREPARING,
    AUTHENTICATING,
    SENDING,
    RECEIVING,
    VERIFYING,
    SUCCESS,
    ERROR,
}
