/*
 * Reports true only when the camera and fine-location runtime permissions are granted and the user
 * has also allowed this app to install packages. All three checks run on every call, and each one
 * is read from the system at that moment.
 */
package com.quavalia.remoteclocking.usecases

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.quavalia.core.domain.usecases.CheckRequiredPermissionsUseCase

/**
 * Checks if all required permissions are granted for the app to function properly.
 *
 * Required permissions:
 * - Camera
 * - Fine location
 * - Request Package Installs
 */
class CheckRequiredPermissionsUseCaseImpl(private val context: Context) : CheckRequiredPermissionsUseCase {

    override suspend fun execute(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        val locationPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // This is a per-app install-sources setting queried through PackageManager, not a runtime
        // permission, so checkSelfPermission cannot answer it.
        val requestPackageInstallsPermission = context.packageManager.canRequestPackageInstalls()

        // Any single false makes the whole result false.
        return cameraPermission && locationPermission && requestPackageInstallsPermission
    }
}
