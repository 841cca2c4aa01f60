/*
 * Starts Koin with the app's real modules and a backend config pointing at a locally started
 * backend. It feeds QR payloads to the activation view model and checks the event emitted and what
 * is left in storage. The backend and the key store provider last for the whole class. Koin, the
 * collector scope, the API base URL resolver and the cached database are reset after each test.
 */
package com.quavalia.feature.activation

import android.app.Application
import androidkeystore.standin.AndroidKeyStoreProvider
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.data.networking.ApiBaseUrl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.domain.DdTokenStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.feature.StandInBackend
import com.quavalia.integration.di.coreIntegrationModule
import com.quavalia.remoteclocking.di.appModule
import com.quavalia.feature.activation.data.di.activationDataModule
import com.quavalia.feature.activation.presentation.activation.ActivationAction
import com.quavalia.feature.activation.presentation.activation.ActivationEvent
import com.quavalia.feature.activation.presentation.activation.ActivationViewModel
import com.quavalia.feature.activation.presentation.activation.QrScanResult
import com.quavalia.feature.activation.presentation.di.activationFeaturePresentationModule
import com.quavalia.feature.awaitOnMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner

/**
 * The activation route's view model as Koin builds it, given QR payloads, against the backend
 * stand-in (accepts token v2-sample-activation-token and code DD-SAMPLE-CODE).
 */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<ActivationEvent>()
    /**
     * Collectors run on the main dispatcher, which advances only while awaitOnMain drives the main
     * looper.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Captured before any test runs, so stop can put it back if activation changed it.
     */
    private val defaultBaseUrl = ApiBaseUrl.resolver

    @Before
    fun start() {
        // The app's modules as RemoteClockingApplication loads them, its backend config pointing at
        // the stand-in.
        startKoin {
            androidContext(app)
            // The first module supplies a config of kind RC whose URL carries the running
            // backend's port.
            modules(
                module { single { StartupBackendConfig(BackendKind.RC, backend.url("api.dev.example")) } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule, coreIntegrationModule,
                activationDataModule, activationFeaturePresentationModule,
            )
        }
    }

    @After
    fun stop() {
        // Cancels the collectors started by scan, so none outlive this test's view model.
        scope.cancel()
        stopKoin()
        ApiBaseUrl.resolver = defaultBaseUrl
        // getInstance caches the database for the life of the process; the next test gets a new file.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Subscribes before acting so the event cannot be missed, waits until one has arrived and
     * activation has ended, then requires exactly one event.
     */
    private fun scan(payload: String): ActivationEvent {
        // Taken from Koin, so it gets the dependencies that the app's modules give it.
        val vm = KoinPlatform.getKoin().get<ActivationViewModel>()
        scope.launch { vm.events.collect { events += it } }
        vm.onAction(ActivationAction.QrScanned(QrScanResult(success = true, value = payload)))
        awaitOnMain { events.isNotEmpty() && !vm.state.isActivating }
        return events.single()
    }

    /**
     * Reads the type T from the same Koin graph that the view model was built from.
     */
    private inline fun <reified T : Any> stored(): T = KoinPlatform.getKoin().get<T>()

    @Test
    fun `an RC token activates the device and logs it in`() {
        assertEquals(ActivationEvent.ActivationSuccess, scan("v2-sample-activation-token"))
        runBlocking {
            // Success must leave both credentials and a session token, with the device typed
            // Unmanaged.
            assertNotNull(stored<SessionStorage>().getCredentials())
            assertNotNull(stored<SessionStorage>().getSessionToken())
            assertEquals(DeviceType.Unmanaged, stored<SessionStorage>().getDeviceType())
        }
    }

    @Test
    fun `a DD Connect code enrols the device and asks for a restart`() {
        // A JSON payload with a version, a base URL and a code; its base URL points at the running
        // backend.
        val payload = """{"v":1,"baseUrl":"${backend.url("api.dev.example")}","code":"DD-SAMPLE-CODE"}"""
        assertEquals(ActivationEvent.ProvisionedRestartRequired, scan(payload))
        runBlocking {
            // Enrolment must leave a refresh token in DdTokenStorage.
            assertNotNull(stored<DdTokenStorage>().getRefreshToken())
            assertEquals(DeviceType.Unmanaged, stored<SessionStorage>().getDeviceType())
        }
    }

    @Test
    fun `a refused RC token shows the error and stores nothing`() {
        // The cast fails the test if any other event arrives.
        val event = scan("v2-unknown-token") as ActivationEvent.ActivationError
        assertEquals("An unknown error occurred", event.message.asString(app))
        // A refused token must leave no credentials behind.
        runBlocking { assertEquals(null, stored<SessionStorage>().getCredentials()) }
    }

    companion object {
        /**
         * Shared by every test in the class and started once before any of them.
         */
        private lateinit var backend: StandInBackend

        @BeforeClass @JvmStatic
        fun startBackend() {
            // The app's session storage is encrypted with a key from the AndroidKeyStore.
            AndroidKeyStoreProvider.install()
            backend = StandInBackend()
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            // Torn down in the reverse order of startBackend.
            backend.close()
            AndroidKeyStoreProvider.uninstall()
        }
    }
}
