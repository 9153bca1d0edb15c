package com.example.bestphotoframe.ui.phone

/**
 * Maps every item to null, whatever the input.
 */
internal object NullItemKey : (Any?) -> Any? by { null }
