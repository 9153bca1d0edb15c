/*
 * Acts as a launch-time role gate. On creation it reads a stored ProductRole, and if one exists it
 * forwards to that role's activity without composing anything. Otherwise it shows a chooser whose
 * buttons save the picked role and then forward. openRoleHome maps PHONE to
 * PhonePhotoLibraryActivity and FRAME to FrameRecoveryActivity. It then finishes this activity, so
 * the gate does not stay behind the role's home. Because the role is stored, later launches take
 * the early branch and skip the chooser.
 */
package com.example.bestphotoframe

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.ui.frame.FrameRecoveryActivity
import com.example.bestphotoframe.ui.phone.PhonePhotoLibraryActivity

class ProductHomeActivity : ComponentActivity() {
    /**
     * It is set in onCreate before any read or write, because applicationContext is not available
     * while the activity is being constructed.
     */
    private lateinit var roleStore: ProductRoleStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        roleStore = ProductRoleStore(applicationContext)

        // A role chosen earlier skips the chooser and goes straight to its home screen.
        val existingRole = roleStore.role
        if (existingRole != null) {
            openRoleHome(existingRole)
            // Returning here skips setContent, so no chooser UI is ever composed when a role is
            // already stored.
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The selection is written to roleStore before navigating, so the next launch
                    // of this activity takes the early-return branch above.
                    ProductRoleChooser { selectedRole ->
                        roleStore.role = selectedRole
                        openRoleHome(selectedRole)
                    }
                }
            }
        }
    }

    private fun openRoleHome(role: ProductRole) {
        // This when is used as an expression with no else branch, so it must cover every
        // ProductRole. A new role must get a destination here before the code compiles.
        val intent = when (role) {
            ProductRole.PHONE -> Intent(this, PhonePhotoLibraryActivity::class.java)
            ProductRole.FRAME -> Intent(this, FrameRecoveryActivity::class.java)
        }
        startActivity(intent)
        // finish() removes this activity, so pressing Back from the role's home does not return to
        // the chooser.
        finish()
    }
}

@Composable
private fun ProductRoleChooser(onRoleSelected: (ProductRole) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.bpf_product_role_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.bpf_product_role_description),
            modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
        )
        Button(
            onClick = { onRoleSelected(ProductRole.PHONE) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.bpf_product_choose_phone))
        }
        Button(
            onClick = { onRoleSelected(ProductRole.FRAME) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            Text(stringResource(R.string.bpf_product_choose_frame))
        }
    }
}
