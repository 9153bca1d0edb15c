package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository

class PhoneJoinFamilyActivity : ComponentActivity() {

    /**
     * Created on first access, which happens inside setContent after onCreate has started, so
     * applicationContext is available. One instance serves the activity's lifetime.
     */
    private val familyRepository by lazy {
        CloudFamilyRepository(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // After joining, the home screen opens and this activity finishes, so Back
                    // does not return to the join form.
                    PhoneJoinFamilyScreen(
                        familyRepository = familyRepository,
                        onClose = { finish() },
                        onJoined = {
                            startActivity(Intent(this, PhoneFamilyHomeActivity::class.java))
                            finish()
                        }
                    )
                }
            }
        }
    }
}
