/*
 * Provider choices, persisted by name; an unrecognised stored name falls back to UNI_AD.
 */
package com.example.bestphotoframe.foundation.ad

enum class AdProviderKind {
    NONE,
    UNI_AD,
}
