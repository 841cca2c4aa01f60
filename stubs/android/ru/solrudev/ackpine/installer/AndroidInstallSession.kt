/*
 * Stand-in for the session of ackpine's installer (ackpine is not served here): writes the APK
 * into an android.content.pm.PackageInstaller session, commits it and waits for the status the
 * platform sends back. A pending user action starts the platform's confirmation screen.
 */
package ru.solrudev.ackpine.installer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.content.pm.PackageInstaller as AndroidPackageInstaller
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.withContext
import ru.solrudev.ackpine.installer.parameters.InstallParametersDsl
import ru.solrudev.ackpine.session.Progress
import ru.solrudev.ackpine.session.ProgressSession
import ru.solrudev.ackpine.session.SessionResult
import java.io.File

internal class AndroidInstallSession(
    private val context: Context,
    private val apk: Uri,
    private val parameters: InstallParametersDsl,
) : ProgressSession<InstallFailure> {

    /** Null once the session has finished, which ends [progressUpdates]. */
    private val progressFlow = MutableStateFlow<Progress?>(Progress(0, 100))
    override val progressUpdates: Flow<Progress> = progressFlow.takeWhile { it != null }.filterNotNull()

    override suspend fun awaitResult(): SessionResult<InstallFailure> {
        val installer = context.packageManager.packageInstaller
        val action = "ru.solrudev.ackpine.INSTALL_STATUS.${System.nanoTime()}"
        val result = CompletableDeferred<SessionResult<InstallFailure>>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A status intent without EXTRA_STATUS counts as success: Robolectric's installer
                // shadow answers a committed session that way.
                val status = intent.getIntExtra(AndroidPackageInstaller.EXTRA_STATUS, AndroidPackageInstaller.STATUS_SUCCESS)
                val message = intent.getStringExtra(AndroidPackageInstaller.EXTRA_STATUS_MESSAGE)
                when (status) {
                    // The confirmation screen is started at once, whatever parameters.confirmation
                    // says, and no notification is posted. Ackpine instead posts a notification
                    // for Confirmation.DEFERRED and starts the screen itself only for IMMEDIATE.
                    AndroidPackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let {
                            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    AndroidPackageInstaller.STATUS_SUCCESS -> result.complete(SessionResult.Success())
                    else -> result.complete(SessionResult.Error(failureOf(status, message)))
                }
            }
        }
        val filter = IntentFilter(action)
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        try {
            withContext(Dispatchers.IO) {
                // parameters.installerType is never read here, so this stub always installs
                // through a platform session. Ackpine uses the intent-based installer when
                // InstallerType.INTENT_BASED is chosen.
                val params = AndroidPackageInstaller.SessionParams(AndroidPackageInstaller.SessionParams.MODE_FULL_INSTALL)
                if (Build.VERSION.SDK_INT >= 31 && !parameters.requireUserAction) {
                    params.setRequireUserAction(AndroidPackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                val sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    val input = if (apk.scheme == "file") File(apk.path!!).inputStream()
                    else context.contentResolver.openInputStream(apk) ?: error("Cannot read $apk")
                    input.use { source ->
                        session.openWrite("package.apk", 0, -1).use { sink ->
                            source.copyTo(sink)
                            session.fsync(sink)
                        }
                    }
                    progressFlow.value = Progress(100, 100)
                    val statusIntent = Intent(action).setPackage(context.packageName)
                    val pendingIntent = PendingIntent.getBroadcast(
                        context, sessionId, statusIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    session.commit(pendingIntent.intentSender)
                }
            }
            return result.await()
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            return SessionResult.Error(InstallFailure.Exceptional(e))
        } finally {
            progressFlow.value = null
            context.unregisterReceiver(receiver)
        }
    }

    private fun failureOf(status: Int, message: String?): InstallFailure = when (status) {
        AndroidPackageInstaller.STATUS_FAILURE_ABORTED -> InstallFailure.Aborted(message)
        AndroidPackageInstaller.STATUS_FAILURE_BLOCKED -> InstallFailure.Blocked(message)
        AndroidPackageInstaller.STATUS_FAILURE_CONFLICT -> InstallFailure.Conflict(message)
        AndroidPackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> InstallFailure.Incompatible(message)
        AndroidPackageInstaller.STATUS_FAILURE_INVALID -> InstallFailure.Invalid(message)
        AndroidPackageInstaller.STATUS_FAILURE_STORAGE -> InstallFailure.Storage(message)
        else -> InstallFailure.Generic(message)
    }
}
