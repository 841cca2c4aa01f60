/*
 * The flag stays false until a permission check replaces it.
 */
package com.quavalia.feature.activation.presentation.permissions

data class PermissionState(
    val canRequestPackageInstallation: Boolean = false
)
