/*
 * Enumerates protocol outcome codes; NONE stands for no error, and the rest name distinct failure
 * kinds.
 */
package com.example.bestphotoframe.foundation.protocol

enum class ProtocolErrorCode {
    NONE,
    BAD_REQUEST,
    UNAUTHORIZED,
    FORBIDDEN,
    DEVICE_REVOKED,
    FAMILY_MISMATCH,
    PROTOCOL_TOO_OLD,
    PROTOCOL_TOO_NEW,
    CLIENT_UPDATE_REQUIRED,
    QUOTA_EXCEEDED,
    NOT_FOUND,
    CONFLICT,
    INTERNAL_ERROR
}
