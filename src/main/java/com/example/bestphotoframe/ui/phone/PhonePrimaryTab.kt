/*
 * Lists the five top-level phone destinations used by the navigation code.
 */
package com.example.bestphotoframe.ui.phone

enum class PhonePrimaryTab { HOME, PHOTOS, LIBRARY, FAMILY, MINE }
