/*
 * Kinds of device a family can register: phones and frames.
 */
package com.example.bestphotoframe.foundation.identity

enum class DeviceType {
    PHONE,
    FRAME,
}
