/*
 * Declares three filter values, ALL, UNTRANSFERRED and SAVED, whose ordinals run 0 to 2.
 */
package com.example.bestphotoframe.ui.phone

internal enum class PhonePhotoFilter {
    ALL,
    UNTRANSFERRED,
    SAVED,
}
