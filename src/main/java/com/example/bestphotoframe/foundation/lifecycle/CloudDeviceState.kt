/*
 * The states of a cloud device installation: active, revoked, lost or replaced.
 */
package com.example.bestphotoframe.foundation.lifecycle

enum class CloudDeviceState {
    ACTIVE,
    REVOKED,
    LOST,
    REPLACED,
}
