package com.quavalia.biometrics.presentation.face_template_manager

import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.EmployeeAuthRepositoryImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.FaceIdentifySession
import com.quavalia.core.domain.authenticator.FaceRegistrationService
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.LocalAuthenticationTemplateDataSource
import com.quavalia.core.domain.employee_auth.RemoteAuthenticationTemplateDataSource
import com.quavalia.core.domain.face.ClockSignal
import com.quavalia.core.domain.face.FaceClipEvent
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.lang.reflect.Proxy
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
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
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The view model over the real template store; the camera pipeline is replaced by a registration
 * service that stores a template on begin and an identify session that names the employee.
 */
@RunWith(RobolectricTestRunner::class)
class FaceTemplateManagerViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val anna = Employee("emp-1", "1", true, true, 17, "T-17", "Anna", "Berg", "", "", "")

    @Before
    fun startDatabase() {
        startKoin { androidContext(app); modules(coreDatabaseModule) }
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
    fun `a face template is registered, checked and deleted`() = runBlocking {
        val local = get<LocalAuthenticationTemplateDataSource>(LocalAuthenticationTemplateDataSource::class.java)
        val repository = EmployeeAuthRepositoryImpl(local, object : RemoteAuthenticationTemplateDataSource by unused() {
            override suspend fun createSingleTemplate(template: AuthenticationTemplate) =
                Result.Error(DataError.Network.REQUEST_TIMEOUT)
        }, unused())
        val registration = object : FaceRegistrationService {
            override val state = Channel<FaceRegistrationServiceState>(Channel.UNLIMITED)
            override fun offerFrame(bitmap: Any) = Unit
            override fun begin(employee: Employee) {
                val id = runBlocking {
                    local.upsertTemplate(
                        AuthenticationTemplate(0, employee.id, AuthenticationTemplateType.Face, byteArrayOf(1),
                            byteArrayOf(2), null, true, ZonedDateTime.now(), false)
                    )
                }
                state.trySend(FaceRegistrationServiceState.ProcessingRegistration)
                state.trySend(FaceRegistrationServiceState.Success(id))
            }
            override suspend fun cancelRegistration() = Unit
        }
        val identify = object : FaceIdentifySession {
            override val events = Channel<FaceClipEvent>(Channel.UNLIMITED)
            override fun offerFrame(frame: Any) {
                events.trySend(FaceClipEvent.Identified(anna, ClockSignal.Idle, ZonedDateTime.now()))
            }
            override fun close() = Unit
        }
        val viewModel = FaceTemplateManagerViewModel(
            anna,
            object : SettingRepository by unused() {
                override fun getStringSettingAsFlow(id: SettingId) = flowOf("front")
            },
            repository,
            registration,
            object : FaceAuthenticator { override fun openSession() = identify },
            object : FlashSessionState by unused() { override val enabled = MutableStateFlow(false) },
        )
        val events = mutableListOf<FaceTemplateManagerEvent>()
        CoroutineScope(Dispatchers.Main).launch { viewModel.events.collect { events += it } }

        viewModel.onAction(FaceTemplateManagerAction.BeginFaceRegister)
        viewModel.onAction(FaceTemplateManagerAction.StartRegistrationProcess)
        awaitUntil { viewModel.state.value.registrationProcessState is RegistrationProcessState.Success }
        val templateId = (viewModel.state.value.registrationProcessState as RegistrationProcessState.Success).templateId
        viewModel.onAction(FaceTemplateManagerAction.ConfirmFaceRegister(templateId))
        awaitUntil { viewModel.state.value.faceTemplate?.id == templateId }
        assertEquals(RegistrationProcessState.Idle, viewModel.state.value.registrationProcessState)

        viewModel.onAction(FaceTemplateManagerAction.BeginFaceCheck)
        assertTrue(viewModel.state.value.isVerificationDialogOpen)
        viewModel.offerVerificationFrame(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        awaitUntil { events == listOf(FaceTemplateManagerEvent.OnVerificationSuccess) }

        viewModel.onAction(FaceTemplateManagerAction.RequestFaceDataDelete)
        assertTrue(viewModel.state.value.isDeleteConfirmationDialogOpen)
        viewModel.onAction(FaceTemplateManagerAction.ConfirmFaceDataDelete(templateId))
        awaitUntil { viewModel.state.value.faceTemplate == null }
    }

    /** Runs the main looper (view model scope) until [done], for at most five seconds. */
    private fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ ->
            throw UnsupportedOperationException(m.name)
        } as T
}
