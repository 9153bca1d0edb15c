/*
 * Two discovery modes; the session store saves the chosen one by name.
 */
package com.example.bestphotoframe.foundation.phone

enum class PhotoDiscoveryKind {
    INITIAL_LIBRARY,
    NEW_PHOTOS,
}
