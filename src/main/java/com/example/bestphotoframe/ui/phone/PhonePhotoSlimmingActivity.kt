/*
 * Shows F22SpaceReviewScreen under MaterialTheme as this activity's whole content; newIntent
 * builds the explicit intent that starts the activity.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

// ==================== 照片瘦身入口 ====================

// ==================== 空间瘦身：空间审查（F22-SpaceReviewScreen） ======================

class PhonePhotoSlimmingActivity : ComponentActivity() {
    companion object {
        fun newIntent(context: Context): Intent =
            Intent(context, PhonePhotoSlimmingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen receives a lambda that calls finish(), so invoking that callback closes this
        // activity.
        setContent { MaterialTheme { F22SpaceReviewScreen({ finish() }) } }
    }
}
