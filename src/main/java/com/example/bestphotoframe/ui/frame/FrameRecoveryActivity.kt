package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryRepository

class FrameRecoveryActivity : ComponentActivity() {
    private val recoveryRepository by lazy { FrameStorageRecoveryRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The role is stored as FRAME on every launch, before the restore check, so both the early
        // exit and the recovery screen leave it set.
        ProductRoleStore(applicationContext).role = ProductRole.FRAME

        // If media is already restored, release the recovery hold and go straight home without
        // showing the recovery screen.
        if (recoveryRepository.hasRestoredMedia()) {
            FrameStorageMirror.setRecoveryHold(applicationContext, false)
            openFrameHome()
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    FrameRecoveryScreen(
                        repository = recoveryRepository,
                        requiredPermissions = requiredStoragePermissions(),
                        onFinished = ::openFrameHome,
                    )
                }
            }
        }
    }

    /**
     * API 33 and up need the separate image and video read permissions. API 29 to 32 need only
     * read access. Older levels also need write access.
     */
    private fun requiredStoragePermissions(): Array<String> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )

            else -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }
    }

    /**
     * finish() removes this activity, so Back from home does not return to recovery.
     */
    private fun openFrameHome() {
        startActivity(Intent(this, FrameHomeActivity::class.java))
        finish()
    }
}
