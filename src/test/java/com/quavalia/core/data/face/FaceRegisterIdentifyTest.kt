/*
 * Enrols a drawn face through FaceRegistrationServiceImpl and then shows faces to a
 * FaceAuthenticatorImpl session, both built over small in-memory fakes. Registration writes
 * templates into a list that the session later reads as its face templates, so register must run
 * before identify within a test. Frames come from SyntheticFace, and each frame advances the
 * Robolectric system clock. States and events are read from the channels of the service and the
 * session.
 */
package com.quavalia.core.data.face

import android.content.Context
import com.quavalia.core.data.FaceRegistrationServiceImpl
import com.quavalia.core.data.clocking.face_recognition.FaceAuthenticatorImpl
import com.quavalia.core.data.settings.InMemoryFlashSessionState
import com.quavalia.core.data.settings.SharedPreferencesDeviceToggleStore
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** Face enrolment and identification through the registration service and the face session. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceRegisterIdentifyTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The two faces differ in skin colour, eye gap, mouth drop and mouth half-width, which gives
     * identification features to tell them apart.
     */
    private val annaFace = SyntheticFace(0xc89678, 50, 110, 35)
    private val benFace = SyntheticFace(0xb08060, 64, 140, 50)
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")
    private val ben = Employee("emp-2", "1", true, true, 18, "T-18", "Ben", "Holt", "", "", "")
    /**
     * Only getById is implemented; every other member falls through to the throwing proxy from
     * unused.
     */
    private val employees = object : EmployeeRepository by unused() {
        override suspend fun getById(id: String) = listOf(anna, ben).find { it.id == id }
    }
    private val templates = mutableListOf<AuthenticationTemplate>()
    private val templateStore = object : EmployeeAuthRepository by unused() {
        override suspend fun listFaceTemplates() = templates.toList()
        override suspend fun upsertTemplate(template: AuthenticationTemplate): Long {
            // The id is the list size plus one at insert time, so the first template gets id 1 and
            // the call returns 1.
            templates += template.copy(id = templates.size + 1L)
            return templates.size.toLong()
        }
        override suspend fun deleteTemplateById(id: Long) { templates.removeAll { it.id == id } }
    }
    private val settings = object : SettingRepository by unused() {
        override suspend fun getSetting(id: SettingId): Setting = getSettingDefault(id)
    }
    /**
     * The same store goes to both the registration service and the face session, so liveness stays
     * off for both.
     */
    private val toggles = SharedPreferencesDeviceToggleStore(context.getSharedPreferences("device_toggles", Context.MODE_PRIVATE))
        .apply { livenessEnabled = false }

    @Test
    fun `a face registered from pictures identifies its employee and not another face`() = runBlocking {
        assertTrue(register(annaFace) is FaceRegistrationServiceState.Success)
        assertEquals(anna, identify(annaFace))
        assertNull(identify(benFace))
    }

    @Test
    fun `a registration in the dark is refused as too dark`() = runBlocking {
        // A luma of 0.42 scales every channel, so a skin channel of 200 becomes about 84 before
        // grain is added.
        val refused = register(annaFace.copy(luma = 0.42f)) as FaceRegistrationServiceState.Failure
        assertEquals(FaceRegistrationCaptureFailureReason.TooDark, refused.reason)
        // A refused enrolment leaves no template behind.
        assertTrue(templates.isEmpty())
    }

    /** Walks the enrolment script: ahead, left, ahead, right, ahead, up, down. */
    private suspend fun register(face: SyntheticFace): FaceRegistrationServiceState {
        val service = FaceRegistrationServiceImpl(context, employees, templateStore, toggles)
        service.begin(anna)
        // Each pair is (turn, tilt) in pixels: a turn of 35 moves the features 35 px right, and a
        // tilt of -60 moves the eyes 60 px down. Each round has nine frames, for up to three
        // rounds.
        val script = listOf(0 to 0, 35 to 0, 0 to 0, -35 to 0, 0 to 0, 0 to -60, 0 to 35, 0 to 35, 0 to 35)
        return withTimeout(60_000) {
            for (round in 0 until 3) for ((turn, tilt) in script) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(150))
                service.offerFrame(face.frame(turn, tilt))
                // Every offered frame must yield at least one state, or receive suspends until the
                // 60 s timeout. NotRegistering states are skipped, and one ProcessingRegistration
                // state is read past.
                var state = service.state.receive()
                while (state == FaceRegistrationServiceState.NotRegistering) state = service.state.receive()
                if (state == FaceRegistrationServiceState.ProcessingRegistration) state = service.state.receive()
                if (state is FaceRegistrationServiceState.Success || state is FaceRegistrationServiceState.Failure) {
                    return@withTimeout state
                }
            }
            // If 27 frames pass without Success or Failure, the test fails.
            error("the enrolment did not finish")
        }
    }

    /** Shows the face to a face session, moving a little, and returns whom it identified. */
    private suspend fun identify(face: SyntheticFace): Employee? {
        val session = FaceAuthenticatorImpl(context, employees, templateStore, settings, InMemoryFlashSessionState(false), toggles)
            .openSession()
        try {
            // Up to 60 frames alternate a turn of 12 and -12, so the face is seen moving; after
            // each frame, 120 ms of real delay passes before the events are drained.
            repeat(60) { frame ->
                ShadowSystemClock.advanceBy(Duration.ofMillis(150))
                session.offerFrame(face.frame(turn = if (frame % 2 == 0) 12 else -12))
                delay(120)
                while (true) {
                    // A 1 ms timeout ends the drain when no event is waiting, and events other
                    // than Identified are dropped.
                    val event = withTimeoutOrNull(1) { session.events.receive() } ?: break
                    if (event is FaceClipEvent.Identified) return event.employee
                }
            }
            return null
        } finally {
            // Closing in finally also covers the early return on identification.
            session.close()
        }
    }

    /**
     * Builds a dynamic proxy for interface T whose every call throws UnsupportedOperationException
     * naming the method, so a fake made with by unused() fails loudly on any member it does not
     * override.
     */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        } as T
}
