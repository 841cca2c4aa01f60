/*
 * Names the two permission-screen actions; each carries the Context the view model uses to act.
 */
package com.quavalia.feature.activation.presentation.permissions

import android.content.Context

sealed interface PermissionAction {
    data class RequestPackageInstallationPermission(val context: Context): PermissionAction
    data class CheckExistingPermissions(val context: Context): PermissionAction
}
