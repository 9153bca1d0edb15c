/*
 * The actions that can be applied to a cloud-registered device installation or its frame binding.
 */
package com.example.bestphotoframe.foundation.lifecycle

enum class CloudDeviceAction {
    REVOKE_SESSION,
    MARK_LOST,
    REPLACE_INSTALLATION,
    UNBIND_FRAME,
}
