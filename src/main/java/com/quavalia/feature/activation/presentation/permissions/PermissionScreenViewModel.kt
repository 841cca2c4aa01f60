/*
 * Holds the permission screen's observable state and handles its actions: checking stores whether
 * the app may request package installs, while requesting opens the system settings page for this
 * app's unknown-source permission.
 */
package com.quavalia.feature.activation.presentation.permissions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class PermissionScreenViewModel : ViewModel() {
    var state by mutableStateOf(PermissionState())
        private set

    fun onAction(action: PermissionAction) {
        when(action) {
            is PermissionAction.CheckExistingPermissions -> {
                checkExistingPermissions(action.context)
            }
            is PermissionAction.RequestPackageInstallationPermission -> {
                onRequestPackageInstallationPermission(action.context)
            }
        }
    }

    private fun checkExistingPermissions(context: Context) {
        // Only this path updates state, so a grant made in settings shows up only after another
        // CheckExistingPermissions.
        state = state.copy(
            canRequestPackageInstallation = context.packageManager.canRequestPackageInstalls()
        )
    }

    private fun onRequestPackageInstallationPermission(context: Context) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            // The package URI opens the settings page for this app alone.
            data = Uri.parse("package:${context.packageName}")
        }.also {
            context.startActivity(it)
        }
    }
}
