/*
 * Lists the release scopes an SDK disclosure can apply to.
 */
package com.example.bestphotoframe.foundation.privacy

enum class SdkReleaseScope {
    CN,
    GLOBAL,
    FRAME
}
