/*
 * Hands an exception to the handler that CrashHandler installs, then follows the result. It checks
 * the process exit the handler asks for, and the CrashActivity intent carrying the report file's
 * path. It then checks the report text, the crash screen showing the exception, and the chooser
 * that its share button starts.
 */
package com.quavalia.remoteclocking.crash

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quavalia.remoteclocking.AppScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashTest {

    /**
     * Read before CrashHandler.install replaces it, and put back after each test.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(defaultHandler)

    @Test
    fun `an uncaught exception writes the report and the crash screen shows it`() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        CrashHandler.install(app)
        val exits = mutableListOf<Int>()
        // The handler ends the process once the crash screen is started: catch that exit here.
        System.setSecurityManager(object : SecurityManager() {
            // Allows every other permission, so only exits are intercepted.
            override fun checkPermission(perm: Permission?) = Unit
            override fun checkExit(status: Int) {
                exits += status
                throw SecurityException("exit $status")
            }
        })
        try {
            runCatching {
                Thread.getDefaultUncaughtExceptionHandler()!!
                    .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            }
        } finally {
            System.setSecurityManager(null)
        }
        assertEquals(listOf(10), exits)

        // Robolectric records started activities instead of starting them; this takes the one that
        // CrashHandler started.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component?.className)
        val report = File(intent.getStringExtra(CrashActivity.EXTRA_FILE_PATH)!!)
        assertTrue(report.readText().contains("java.lang.IllegalStateException: boom"))

        val activity = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        AppScreen.run()
        val texts = AppScreen.visibleTexts()
        assertTrue(texts.toString(), "java.lang.IllegalStateException: boom" in texts)

        assertTrue(AppScreen.click("Share report"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
    }
}
