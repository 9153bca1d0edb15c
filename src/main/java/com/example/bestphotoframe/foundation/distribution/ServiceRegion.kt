/*
 * Service region recorded in a ClientDescriptor, separate from channel and target.
 */
package com.example.bestphotoframe.foundation.distribution

enum class ServiceRegion {
    DEVELOPMENT,
    CN,
    GLOBAL
}
