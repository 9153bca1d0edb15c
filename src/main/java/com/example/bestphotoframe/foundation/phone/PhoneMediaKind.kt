/*
 * Declaration order matters: the ordinal is the cursor's kind rank, so PHOTO ranks below VIDEO.
 */
package com.example.bestphotoframe.foundation.phone

enum class PhoneMediaKind { PHOTO, VIDEO }
