/*
 * Pairs an image URI string with a display title; equality compares both fields.
 */
package com.example.bestphotoframe.ui.phone

data class SlimmingImageDetail(val uri: String, val title: String)
