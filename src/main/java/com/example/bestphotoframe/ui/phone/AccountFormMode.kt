/*
 * Names the two account form modes, login and register.
 */
package com.example.bestphotoframe.ui.phone

internal enum class AccountFormMode {
    LOGIN,
    REGISTER,
}
