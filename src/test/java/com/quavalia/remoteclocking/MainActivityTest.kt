/*
 * Robolectric tests that start the real RemoteClockingApplication and MainActivity and check the
 * start graph. A new device must pass the update check before the intro and then enrol against a
 * StandInBackend. An activated device must reach home, show the lockout screen on each lockout
 * event, come back after re-enrolment and return to the intro after a factory reset. Every Koin
 * definition must also resolve. The keystore provider is installed before each test, and after it
 * the JVM-wide state the app leaves behind is reset, so each test gets a fresh Application.
 */
package com.quavalia.remoteclocking

import android.app.Application
import android.content.Intent
import androidkeystore.standin.AndroidKeyStoreProvider
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.events.LockoutReason
import com.quavalia.feature.StandInBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Base64
import com.quavalia.core.presentation.designsystem.R as DesignR
import com.quavalia.feature.activation.presentation.R as ActivationR
import com.quavalia.feature.updates.presentation.R as UpdatesR

/** The start: RemoteClockingApplication, its Koin graph and MainActivity's start graph. */
@RunWith(RobolectricTestRunner::class)
@Config(application = RemoteClockingApplication::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {

    /**
     * Read when the test instance is built, before the app exists, so tearDown can put back the
     * handler that the app's start may have replaced.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Has to run before the Application is created; with LazyApplication ON that happens on the
     * first read of app, not at the test's start.
     */
    @Before
    fun installKeyStore() = AndroidKeyStoreProvider.install()

    @After
    fun tearDown() {
        AppScreen.close()
        // Koin's global context outlives the test, and the next test's Application could not start
        // Koin while this context is still running.
        stopKoin()
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        AndroidKeyStoreProvider.uninstall()
        // getInstance caches the database for the life of the process; the next test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * The first read creates RemoteClockingApplication and its Koin graph, which is why tests read
     * app as a bare statement before asking GlobalContext for anything.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun launch() = AppScreen.launch()

    /** Home's mode button shows the current clock mode's title. */
    private fun modeTitles() = listOf(
        DesignR.string.clock_mode_time_attendance, DesignR.string.clock_mode_piecework,
        DesignR.string.clock_mode_weighing, DesignR.string.clock_mode_job_costing,
    ).map { app.getString(it) }

    @Test
    fun `a new device shows the update check, then the intro, and enrols with a DD Connect code`() {
        val backend = StandInBackend()
        try {
            AppScreen.prepareDevice()
            val activity = launch()
            val updateCheck = activity.getString(UpdatesR.string.title_system_update)
            val intro = activity.getString(ActivationR.string.activation_intro_welcome_heading)
            // Collects each distinct text once, in the order it first showed across frames, so
            // indexOf below compares first appearances; runUntil stops as soon as the intro
            // heading has been seen.
            val seen = mutableListOf<String>()
            AppScreen.runUntil {
                AppScreen.visibleTexts().forEach { if (it !in seen) seen += it }
                intro in seen
            }
            // The message prints everything seen; the `in` check keeps a missing update title
            // (indexOf gives -1) from passing through its lower index.
            assertTrue(seen.toString(), updateCheck in seen && seen.indexOf(updateCheck) < seen.indexOf(intro))

            // A DD Connect code that the stand-in accepts, scanned on Activate Device: the device is
            // enrolled at the code's backend, which the app uses from its next start.
            AppScreen.activateFromIntro(activity, """{"v":1,"baseUrl":"${backend.url()}","code":"DD-SAMPLE-CODE"}""")
            assertTrue(AppScreen.awaitText("Setup complete!"))
        } finally {
            backend.close()
        }
    }

    @Test
    fun `an activated device starts at home, each lockout event shows the lockout screen, and a factory reset leads to the intro`() {
        // Offline activation leaves a standalone device with the "offline" session token.
        app
        // runBlocking makes both writes finish before prepareDevice and launch run.
        runBlocking {
            val storage = GlobalContext.get().get<SessionStorage>()
            storage.setDeviceType(DeviceType.Standalone)
            storage.setSessionToken("offline")
        }
        AppScreen.prepareDevice()
        val activity = launch()
        // Home is recognised by any clock-mode title on screen, whichever mode is set.
        assertTrue(AppScreen.runUntil { AppScreen.visibleTexts().any { it in modeTitles() } })
        val lockout = app.getString(ActivationR.string.lockout_deactivated_title)
        lockOut()
        assertTrue(AppScreen.awaitText(lockout))

        // Re-enrolled with an offline activation code (debug broadcast): home, then the next lockout.
        AppScreen.click(app.getString(ActivationR.string.lockout_button_reenroll))
        // Lets the app run for a while after the re-enrol tap before the broadcast arrives.
        AppScreen.run(1_000)
        val code = """{"code":"OFF-1","offline":true,"accountName":"Acme","deviceName":"Kiosk 1"}"""
        // The JSON travels Base64-encoded in the payload extra, and setPackage limits the
        // broadcast to this app.
        activity.sendBroadcast(
            Intent("com.quavalia.remoteclocking.debug.ACTIVATE").setPackage(app.packageName)
                .putExtra("payload", Base64.getEncoder().encodeToString(code.toByteArray())),
        )
        assertTrue(AppScreen.runUntil { AppScreen.visibleTexts().any { it in modeTitles() } })
        lockOut()
        assertTrue(AppScreen.awaitText(lockout))

        // A factory reset wipes the activation: the device starts over as a new one.
        AppScreen.click(app.getString(ActivationR.string.lockout_button_factory_reset))
        AppScreen.click(app.getString(ActivationR.string.deprovision_confirm_button))
        assertTrue(AppScreen.awaitText(app.getString(ActivationR.string.activation_intro_welcome_heading)))
    }

    /** Posted from the main thread's scope: the bus hands the event to MainViewModel there. */
    private fun lockOut() {
        // The coroutine is dispatched to the main looper, so the post happens only once that
        // looper runs; the callers then wait for the lockout text.
        CoroutineScope(Dispatchers.Main).launch {
            GlobalContext.get().get<EventBus>().post(AppEvent.DeviceLockedOut(LockoutReason.Deactivated))
        }
    }

    @OptIn(KoinInternalApi::class)
    @Test
    fun `every definition of the Application's Koin modules resolves`() {
        app
        val koin = GlobalContext.get()
        // distinct leaves one entry per definition even when it is registered under several keys.
        // Each is resolved by primary type and qualifier, with EMPLOYEE and a fresh
        // SavedStateHandle as parameters, and each failure becomes a "Type: exception" line.
        val failures = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct().mapNotNull { def ->
            runCatching { koin.get<Any>(def.primaryType, def.qualifier) { parametersOf(EMPLOYEE, SavedStateHandle()) } }
                .exceptionOrNull()?.let { "${def.primaryType.simpleName}: $it" }
        }
        // Comparing with an empty list puts every failing definition into one assertion message.
        assertEquals(emptyList<String>(), failures)
    }

    private companion object {
        // For the view models that take their employee / saved state from the caller.
        val EMPLOYEE = Employee("e1", "1", true, true, 1001, "T1001", "Ana", "Silva", "g", "t", "j")
    }
}
