/*
 * Names the two legal texts; the consent screen uses the choice to pick a dialog's title and body
 * strings.
 */
package com.example.bestphotoframe.ui.privacy

enum class LegalDocument {
    PRIVACY,
    TERMS,
}
