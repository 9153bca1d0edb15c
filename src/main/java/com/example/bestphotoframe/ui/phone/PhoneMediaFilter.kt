/*
 * File-private enum listing the three media filter choices.
 */
package com.example.bestphotoframe.ui.phone

private enum class PhoneMediaFilter {
    ALL,
    PHOTO,
    VIDEO,
}
