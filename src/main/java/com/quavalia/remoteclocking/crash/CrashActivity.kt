/*
 * Shows a crash screen with the message passed in the Intent and lets the user either share the
 * crash log or close the task. onCreate reads both extras once and passes callbacks to
 * CrashScreen. The share callback checks that the file still exists before building a send Intent
 * around a FileProvider content URI.
 */
package com.quavalia.remoteclocking.crash

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.FileProvider

import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

import java.io.File

/**
 * Shows the crash message and lets the user share the crash log file.
 * The message and the log file path arrive as Intent extras.
 */
class CrashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing or blank message falls back to a generic text, so the screen always has
        // something to show.
        val message = intent.getStringExtra(EXTRA_MESSAGE)
            ?.takeIf { it.isNotBlank() }
            ?: "The app crashed for an unknown reason."
        // May be null; shareCrashLog handles that case instead of failing here.
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH)

        setContent {
            RemoteClockingTheme {
                // finishAndRemoveTask also removes the task from the recents list.
                CrashScreen(
                    message = message,
                    onShare = { shareCrashLog(filePath) },
                    onClose = {
                        finishAndRemoveTask()
                    },
                )
            }
        }
    }

    private fun shareCrashLog(filePath: String?) {
        val file = filePath?.let(::File)
        // A missing path and a file deleted since the crash both end with a short toast and no
        // share attempt.
        if (file == null || !file.exists()) {
            Toast.makeText(
                this,
                "Crash log is no longer available.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        val contentUri = FileProvider.getUriForFile(
            this,
            "$packageName.provider",
            file,
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "Share Crash Log"))
    }

    companion object {
        const val EXTRA_MESSAGE: String = "com.quavalia.remoteclocking.crash.EXTRA_MESSAGE"
        const val EXTRA_FILE_PATH: String = "com.quavalia.remoteclocking.crash.EXTRA_FILE_PATH"
    }
}
