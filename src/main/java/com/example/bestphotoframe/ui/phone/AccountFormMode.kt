package com.example.bestphotoframe.ui.phone

/**
 * A when over the form mode needs only these two cases.
 */
private enum class AccountFormMode {
    LOGIN,
    REGISTER,
}
