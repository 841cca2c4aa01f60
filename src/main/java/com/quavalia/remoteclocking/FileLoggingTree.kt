/*
 * Sends Timber log calls to a logback file appender that writes UTF-8 lines under the app's
 * external cache directory and rolls files by day and by size. Building the tree resets the shared
 * logback context, which drops any earlier appenders, and then attaches the new appender to the
 * root logger. Each later log call goes through a class-level logger whose events reach that root
 * appender.
 */
package com.quavalia.remoteclocking

import android.content.Context
import android.util.Log
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import ch.qos.logback.core.util.FileSize
import ch.qos.logback.core.util.StatusPrinter
import org.slf4j.LoggerFactory
import timber.log.Timber
import java.nio.charset.Charset

class FileLoggingTree(
    context: Context,
) : Timber.DebugTree() {
    init {
        val logDirectory = "${context.externalCacheDir}/logs"
        configureLogger(logDirectory)
    }

    /**
     * Each part gets the context and is started before the part that uses it. The policy needs its
     * parent appender's file, and the appender needs a started encoder and policy.
     */
    private fun configureLogger(logDirectory: String) {
        val loggerContext = LoggerFactory.getILoggerFactory() as LoggerContext
        loggerContext.reset()

        val fileAppender = RollingFileAppender<ILoggingEvent>()
        fileAppender.context = loggerContext
        fileAppender.isAppend = true
        fileAppender.file = "$logDirectory/$LOG_PREFIX-latest.txt"

        val fileNamingPolicy = SizeAndTimeBasedFNATP<ILoggingEvent>()
        fileNamingPolicy.context = loggerContext
        fileNamingPolicy.setMaxFileSize(FileSize.valueOf("10 mb"))

        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        rollingPolicy.context = loggerContext
        // Within one day, a file that passes 10 MB is rolled and the %i index rises, so the third
        // rollover on a day archives with index 2. maxHistory keeps five dated periods.
        rollingPolicy.fileNamePattern = "$logDirectory/$LOG_PREFIX.%d{yyyy-MM-dd}.%i.txt"
        rollingPolicy.maxHistory = 5
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(fileNamingPolicy)
        rollingPolicy.setParent(fileAppender)
        rollingPolicy.start()

        val encoder = PatternLayoutEncoder()
        encoder.context = loggerContext
        encoder.charset = Charset.forName("UTF-8")
        encoder.pattern = "%d{HH:mm:ss.SSS} %level [%thread] %msg%n"
        encoder.start()

        fileAppender.encoder = encoder
        fileAppender.rollingPolicy = rollingPolicy
        fileAppender.start()

        val rootLogger = LoggerFactory.getLogger("ROOT") as ch.qos.logback.classic.Logger
        rootLogger.level = Level.DEBUG
        rootLogger.addAppender(fileAppender)

        StatusPrinter.print(loggerContext)
    }

    /**
     * Because this override does not call super, messages never reach logcat. Verbose calls are
     * dropped, and priorities outside debug to error match no branch, so they are not written.
     */
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?,
    ) {
        if (priority == Log.VERBOSE) return

        val fullMessage = "$tag: $message"
        when (priority) {
            Log.DEBUG -> mLogger.debug(fullMessage)
            Log.INFO -> mLogger.info(fullMessage)
            Log.WARN -> mLogger.warn(fullMessage)
            Log.ERROR -> mLogger.error(fullMessage)
        }
    }

    companion object {
        private val mLogger = LoggerFactory.getLogger(FileLoggingTree::class.java)
        private val LOG_PREFIX = "2026.09.1-4044"
    }
}
