/*
 * Renders a crash as a plain-text report with three headed sections: the environment fields, the
 * full stack trace, and the log tail, which becomes a placeholder when blank.
 */
package com.quavalia.remoteclocking.crash

/** Formats crash reports. */
internal object CrashReportFormatter {

    const val NO_LOGS_AVAILABLE = "(no logs available)"

    fun format(throwable: Throwable, environment: CrashEnvironment, logTail: String): String = buildString {
        appendLine("=== Crash Report ===")
        appendLine("Time: ${environment.timestamp}")
        appendLine("App: ${environment.appVersionName} (${environment.appVersionCode})")
        appendLine("Android: ${environment.androidRelease} (SDK ${environment.sdkInt})")
        appendLine("Device: ${environment.manufacturer} ${environment.model}")
        appendLine("Locale: ${environment.locale}")
        appendLine()
        appendLine("=== Stack trace ===")
        // The trailing whitespace is trimmed so that exactly one blank line comes before the next
        // header.
        appendLine(throwable.stackTraceToString().trimEnd())
        appendLine()
        appendLine("=== Recent logs ===")
        append(logTail.ifBlank { NO_LOGS_AVAILABLE })
    }
}
