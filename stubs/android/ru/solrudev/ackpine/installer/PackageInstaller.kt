/*
 * Stand-in for ackpine's ru.solrudev.ackpine.installer.PackageInstaller (ackpine is not served
 * here). Only the members the app calls; the install is handed to Android's own
 * android.content.pm.PackageInstaller (a session-based install of one APK).
 */
package ru.solrudev.ackpine.installer

import android.content.Context
import android.net.Uri
import ru.solrudev.ackpine.installer.parameters.InstallParametersDsl
import ru.solrudev.ackpine.session.ProgressSession

/** Creates install sessions for APK files. */
class PackageInstaller private constructor(private val context: Context) {

    /** A session installing the APK at [apk] with the given [parameters]. */
    fun createSession(apk: Uri, parameters: InstallParametersDsl): ProgressSession<InstallFailure> =
        AndroidInstallSession(context, apk, parameters)

    companion object {
        /** The installer bound to the application context. */
        @JvmStatic
        fun getInstance(context: Context): PackageInstaller = PackageInstaller(context.applicationContext)
    }
}

/** Kotlin DSL form of [PackageInstaller.createSession]. */
fun PackageInstaller.createSession(
    apk: Uri,
    configure: InstallParametersDsl.() -> Unit,
): ProgressSession<InstallFailure> = createSession(apk, InstallParametersDsl().apply(configure))
