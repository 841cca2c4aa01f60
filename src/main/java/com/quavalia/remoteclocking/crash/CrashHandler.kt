/*
 * Installs itself as the process-wide default uncaught-exception handler and reports crashes. On a
 * crash it builds a text report from the throwable, the device details and the tail of the newest
 * file in the external cache "logs" folder. It saves the report under the external cache "crash"
 * folder, opens CrashActivity with the message and the report path, then kills the process.
 * install must run first: it deletes reports older than seven days and keeps the earlier default
 * handler. That earlier handler takes any repeat crash, or a crash whose formatting or activity
 * launch throws.
 */
package com.quavalia.remoteclocking.crash

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * A process-wide UncaughtExceptionHandler that captures the stack trace plus the tail of
 * the on-device log and the environment, writes a persistent report to external cache,
 * and hands off to [CrashActivity] for display/sharing.
 */
internal class CrashHandler private constructor(
    private val context: Context,
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // The shared static flag stops recursion: a crash thrown while a report is being handled
        // goes straight to the earlier handler, or is dropped if there was none.
        if (isHandlingCrash) {
            previousHandler?.uncaughtException(thread, throwable)
            return
        }
        isHandlingCrash = true

        // Build and persist the report, then show the CrashActivity; yield to previousHandler if any step fails
        try {
            val report = CrashReportFormatter.format(throwable, currentEnvironment(), readRecentLogs())
            val reportFile = writeReport(report)
            launchCrashActivity(throwable, reportFile)
        } catch (_: Throwable) {
            // Passing the crash on lets the earlier handler still end the app when the report or
            // the activity launch fails.
            previousHandler?.uncaughtException(thread, throwable)
            return
        }

        // Terminate the crashed process so the Activity can take over.
        Process.killProcess(Process.myPid())
        exitProcess(EXIT_CODE)
    }

    private fun writeReport(report: String): File? {
        return try {
            // Returns null when external storage is unavailable, so CrashActivity then receives a
            // null file-path extra.
            val dir = File(context.externalCacheDir ?: return null, "crash")
            dir.mkdirs()
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(dir, "crash_$ts.txt")

            file.writeText(report)
            file
        } catch (_: Throwable) {
            null
        }
    }

    private fun currentEnvironment(): CrashEnvironment {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        return CrashEnvironment(
            timestamp = time,
            appVersionName = "2026.09.1",
            appVersionCode = "4044",
            androidRelease = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            locale = Locale.getDefault().toString(),
        )
    }

    /**
     * Picks the most recently modified regular file in the external cache "logs" folder. It
     * returns an empty string when storage is missing, the folder is empty or unreadable, or
     * reading throws; the formatter then prints its placeholder.
     */
    private fun readRecentLogs(): String = try {
        val logDir = File(context.externalCacheDir ?: return "", "logs")
        val newest = logDir.listFiles()
            ?.filter { it.isFile }
            ?.maxByOrNull { it.lastModified() }

        if (newest == null) {
            ""
        } else {
            val length = newest.length()
            // Example: a 512000-byte file is over the 204800-byte cap, so the read starts at byte
            // 307200 and keeps only the last 204800 bytes. The cut may fall mid-line.
            if (length <= MAX_LOG_BYTES) {
                newest.readText()
            } else {
                // Only keep the last MAX_LOG_BYTES of an oversized log file.
                RandomAccessFile(newest, "r").use { raf ->
                    raf.seek(length - MAX_LOG_BYTES)
                    val bytes = ByteArray(MAX_LOG_BYTES.toInt())
                    raf.readFully(bytes)
                    "...(older log lines truncated)...\n" + String(bytes)
                }
            }
        }
    } catch (_: Throwable) {
        ""
    }

    private fun launchCrashActivity(throwable: Throwable, reportFile: File?) {
        // The class name plus an optional ": message", cut to 4000 characters to keep the intent
        // extra small.
        val message = buildString {
            append(throwable::class.java.name)
            throwable.message?.let { append(": ").append(it) }
        }.take(MAX_MESSAGE_LENGTH)

        val intent = Intent(context, CrashActivity::class.java).apply {
            // NEW_TASK is needed because the context is the application context, not an Activity;
            // CLEAR_TASK removes the crashed task's activities.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("com.quavalia.remoteclocking.crash.EXTRA_MESSAGE", message)
            putExtra("com.quavalia.remoteclocking.crash.EXTRA_FILE_PATH", reportFile?.absolutePath)
        }
        context.startActivity(intent)
    }

    companion object {
        private const val EXIT_CODE = 10
        private const val MAX_MESSAGE_LENGTH = 4000
        private const val MAX_LOG_BYTES = 200L * 1024L
        private const val MAX_REPORT_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000

        @Volatile
        private var isHandlingCrash = false

        fun install(application: Application) {
            cleanUpOldReports(application)
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(
                CrashHandler(application.applicationContext, previous),
            )
        }

        private fun cleanUpOldReports(context: Context) {
            try {
                val dir = File(context.externalCacheDir ?: return, "crash")
                // Any report last modified more than seven days before install is deleted.
                val cutoff = System.currentTimeMillis() - MAX_REPORT_AGE_MILLIS
                dir.listFiles()?.forEach { file ->
                    if (file.lastModified() < cutoff) {
                        file.delete()
                    }
                }
            } catch (_: Throwable) {
                // Best-effort cleanup only.
            }
        }
    }
}
