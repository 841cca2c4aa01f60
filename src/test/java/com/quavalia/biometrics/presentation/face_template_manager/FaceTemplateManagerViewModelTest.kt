/*
 * Runs the whole face flow for one seeded employee under Robolectric with the app's real Koin
 * modules: registration from drawn frames in the template manager, a verification check,
 * identification from the employees screen, and deletion. The view models work on the main looper,
 * so the test advances it by hand through awaitUntil. Events are gathered into lists by coroutines
 * on Dispatchers.Main, which run only while the looper is idled.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.quavalia.biometrics.presentation.di.biometricsFeaturePresentationModule
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.data.face.SyntheticFace
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.LocalEmployeeDataSource
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.feature.employees.presentation.EmployeeDetailsScreenViewModel
import com.quavalia.feature.employees.presentation.EmployeesScreenAction
import com.quavalia.feature.employees.presentation.EmployeesScreenEvent
import com.quavalia.feature.employees.presentation.EmployeesScreenViewModel
import com.quavalia.feature.employees.presentation.di.employeesScreenFeaturePresentationModule
import com.quavalia.remoteclocking.di.appModule
import java.time.Duration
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
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The face template manager of the employee details as the app's Koin modules join it: the real
 * registration service and face session on drawn camera frames, the real template store.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTemplateManagerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")
    private val annaFace = SyntheticFace(0xc89678, 50, 110, 35)

    @Before
    fun startApp() {
        startKoin {
            androidContext(app)
            // Koin lets later definitions override earlier ones, so the last module replaces
            // appModule's encrypted preferences with a plain file of the same name.
            modules(
                module { single { StartupBackendConfig(BackendKind.DDConnect, "http://127.0.0.1:9") } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule,
                employeesScreenFeaturePresentationModule, biometricsFeaturePresentationModule,
                module { single<SharedPreferences> { app.getSharedPreferences("activation_info", Context.MODE_PRIVATE) } },
            )
        }
        // Drawn faces are flat: the anti-spoof check is the device toggle's to switch off.
        get<DeviceToggleStore>(DeviceToggleStore::class.java).livenessEnabled = false
        // Seeds Anna so the details view model and identification have an employee to load and
        // match.
        runBlocking { get<LocalEmployeeDataSource>(LocalEmployeeDataSource::class.java).upsertEmployees(listOf(anna)) }
    }

    @After
    fun stop() {
        stopKoin()
        // getInstance caches the database for the life of the process; the next test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `a face is registered in the employee details, checked, identified on the employees screen and deleted`() = runBlocking {
        // The SavedStateHandle carries the id argument that the details screen would otherwise get
        // from navigation.
        val details = get<EmployeeDetailsScreenViewModel>(EmployeeDetailsScreenViewModel::class.java, null) {
            parametersOf(SavedStateHandle(mapOf("id" to anna.id)))
        }
        val manager = get<FaceTemplateManagerViewModel>(FaceTemplateManagerViewModel::class.java, null) { parametersOf(anna) }
        val events = mutableListOf<Any>()
        // This collector starts only when the main looper runs, so events are recorded from the
        // first awaitUntil on.
        CoroutineScope(Dispatchers.Main).launch { manager.events.collect { events += it } }
        awaitUntil { details.state.employee == anna && details.state.biometricsEnabled }

        // The enrolment script: ahead, left, ahead, right, ahead, up, down.
        manager.onAction(FaceTemplateManagerAction.BeginFaceRegister)
        manager.onAction(FaceTemplateManagerAction.StartRegistrationProcess)
        // Each pair is (turn, tilt) for SyntheticFace.frame, nine frames in all, with the down
        // pose repeated three times.
        val script = listOf(0 to 0, 35 to 0, 0 to 0, -35 to 0, 0 to 0, 0 to -60, 0 to 35, 0 to 35, 0 to 35)
        var frame = 0
        // The loop stops after at most 27 frames, three passes of the script, so a registration
        // that never finishes leaves the loop and fails at the wait for Success.
        while (manager.state.value.registrationProcessState == RegistrationProcessState.Capturing && frame < 27) {
            val (turn, tilt) = script[frame % script.size]
            // Kept by reference so the wait below can tell a new state object apart from an equal
            // one.
            val shown = manager.state.value.registrationState
            // Moves the shadow clock 150 ms per frame so steps that depend on time see it pass.
            // The frame's shift, frame++ % 2 * 4, alternates 0 and 4.
            ShadowSystemClock.advanceBy(Duration.ofMillis(150))
            // A small shift makes each frame's reading differ from the last one.
            manager.onAction(FaceTemplateManagerAction.ProcessRegistrationFrame(annaFace.frame(turn, tilt, shift = frame++ % 2 * 4)))
            // With failOnTimeout off, a frame that brings no new state simply lets the loop send
            // the next one.
            awaitUntil(2_000, failOnTimeout = false) {
                manager.state.value.registrationState !== shown ||
                    manager.state.value.registrationProcessState != RegistrationProcessState.Capturing
            }
        }
        awaitUntil { manager.state.value.registrationProcessState is RegistrationProcessState.Success }
        val templateId = (manager.state.value.registrationProcessState as RegistrationProcessState.Success).templateId
        manager.onAction(FaceTemplateManagerAction.ConfirmFaceRegister(templateId))
        // Waits until the manager holds the confirmed template and the details screen shows a
        // face.
        awaitUntil { manager.state.value.faceTemplate?.id == templateId && details.state.employeeFace != null }

        manager.onAction(FaceTemplateManagerAction.BeginFaceCheck)
        showFace { manager.onAction(FaceTemplateManagerAction.ProcessVerificationFrame(it)); events.isNotEmpty() }
        // Exactly one event, the success, must arrive. showFace stops offering frames as soon as
        // any event is recorded.
        assertEquals(listOf(FaceTemplateManagerEvent.OnVerificationSuccess), events)

        val employees = get<EmployeesScreenViewModel>(EmployeesScreenViewModel::class.java)
        val identified = mutableListOf<EmployeesScreenEvent>()
        // Reads the view model's channel directly, and each event is received by this one loop
        // only.
        CoroutineScope(Dispatchers.Main).launch { for (event in employees.channel) identified += event }
        employees.onAction(EmployeesScreenAction.StartFaceIdentify)
        showFace { employees.onAction(EmployeesScreenAction.ProcessIdentifyFrame(it)); identified.isNotEmpty() }
        assertEquals(listOf(EmployeesScreenEvent.EmployeeIdentifiedByFace(anna)), identified)

        manager.onAction(FaceTemplateManagerAction.RequestFaceDataDelete)
        assertTrue(manager.state.value.isDeleteConfirmationDialogOpen)
        // The delete is confirmed with the id of the template registered above.
        manager.onAction(FaceTemplateManagerAction.ConfirmFaceDataDelete(templateId))
        awaitUntil { manager.state.value.faceTemplate == null }
    }

    /** Shows Anna's face, moving a little, one frame at a time until [answered]. */
    private suspend fun showFace(offer: suspend (android.graphics.Bitmap) -> Boolean) {
        repeat(60) { frame ->
            ShadowSystemClock.advanceBy(Duration.ofMillis(150))
            // Alternates the turn between 12 and -12 so that consecutive frames differ, and
            // returns once the callback reports an answer.
            if (offer(annaFace.frame(turn = if (frame % 2 == 0) 12 else -12))) return
            // The condition never holds, so this idles the main looper for about 120 ms without
            // failing.
            awaitUntil(120, failOnTimeout = false) { false }
        }
    }

    /** Runs the main looper (view model scope) until [done], for at most [millis]. */
    private fun awaitUntil(millis: Long = 10_000, failOnTimeout: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done()) {
            if (System.currentTimeMillis() >= end) {
                // Fails with "timed out" only when failOnTimeout is set; otherwise the helper just
                // returns.
                assertTrue("timed out", !failOnTimeout)
                return
            }
            // Runs every task queued on the main looper, then sleeps 10 ms so background work can
            // post more before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
