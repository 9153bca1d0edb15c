/*
 * Three states, LOADING, READY and ERROR, one per screen phase.
 */
package com.example.bestphotoframe.ui.phone

internal enum class FamilyInviteGate { LOADING, READY, ERROR }
