package com.example.bestphotoframe.foundation.role

import android.content.Context
import android.content.Intent
import com.example.bestphotoframe.ProductHomeActivity

object ProductRoleSwitchManager {
    /**
     * Stores the new role, then restarts at ProductHomeActivity on a cleared task, which opens
     * that role's home.
     */
    fun switchRole(context: Context, role: ProductRole) {
        ProductRoleStore(context).role = role
        context.startActivity(
            Intent(context, ProductHomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
    }
}
