/*
 * Three gallery filter choices: all, visible only or hidden only.
 */
package com.example.bestphotoframe.ui.phone

internal enum class FrameGalleryFilter { ALL, VISIBLE, HIDDEN }
