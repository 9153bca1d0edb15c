/*
 * The two scopes a TrustedDevice can hold; new records start as TRIAL.
 */
package com.example.bestphotoframe.foundation.pairing

enum class TrustedDeviceScope {
    TRIAL,
    FAMILY
}
