/*
 * Starts the app's own Koin graph against BackendStandIn, with the MDM adapter replaced by an
 * unmanaged one and the socket URI pointed at BackendStandIn.url, then drives ActiveSyncService
 * through AppEvent.UnlockSync. The first test seeds an employee on the backend and a pending clock
 * on the device, then waits for a sync to clear the pending clocks and settle on Idle. It then has
 * the backend send device_deactivated over the socket and expects an MDMError status and a refused
 * manual sync. The second test uses a backend that never answers and expects a
 * SynchronizationError with the clock still pending.
 */
package com.quavalia.feature.sync

import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import androidkeystore.standin.AndroidKeyStoreProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.di.coreDataModule
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.usecases.GetSocketUriUseCase
import com.quavalia.feature.sync.data.di.syncFeatureDataModule
import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.remoteclocking.di.appModule
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.android.ext.koin.androidContext
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/**
 * The sync service as the app's Koin modules join it, against the backend stand-in (RC): Home's
 * UnlockSync starts a sync that uploads the device's clocks and fetches the employees; a
 * device_deactivated event locks sync out; with the backend unreachable clocks stay pending.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveSyncTest {

    /** An unmanaged device: no MDM agent here (its library cannot be had). */
    private val noMdm = object : MDMProviderAdapter {
        // Reporting an unmanaged device with no provisioning config keeps MDM out of the run:
        // connected stays false and configChanges never emits.
        override fun isManagedDevice() = false
        override fun getProvisioningConfig(): DeviceProvisioningConfig? = null
        override val connected = MutableStateFlow(false)
        override val configChanges = MutableSharedFlow<Unit>()
        override val isAvailable = false
        override fun initialize() = false
    }

    /**
     * The base URL is the only input, so the same graph serves both the reachable and the
     * unreachable backend.
     */
    private fun startApp(baseUrl: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        startKoin {
            androidContext(context)
            modules(
                module { single { StartupBackendConfig(BackendKind.RC, "$baseUrl/v2") } },
                appModule, coreDatabaseModule, coreNetworkModule, coreDataModule, syncFeatureDataModule,
                module {
                    single<MDMProviderAdapter> { noMdm }
                    // Any component in the graph asking for SharedPreferences receives the
                    // activation_info file.
                    single<SharedPreferences> { context.getSharedPreferences("activation_info", Context.MODE_PRIVATE) }
                    // The socket's host is fixed in the code (https, port 443): the run points it here.
                    single<GetSocketUriUseCase> {
                        object : GetSocketUriUseCase {
                            override fun getPath() = "/v2/socket.io"
                            override fun getBaseUrl() = BackendStandIn.url
                        }
                    }
                },
            )
        }
        runBlocking {
            // Device credentials are stored before any sync runs, so the service has a device
            // identity to use.
            get<SessionStorage>(SessionStorage::class.java).setCredentials(DeviceCredentials("managed-kiosk-1", "managed-secret-1"))
        }
        // The network state is read again once the graph is built.
        get<NetworkMonitorService>(NetworkMonitorService::class.java).recheckState()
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

    /**
     * Resolves a type from the global Koin context that startApp opened.
     */
    private inline fun <reified T : Any> koin(): T = get(T::class.java)

    /**
     * A time-attendance clock-in for emp-001, timestamped now; once upserted it stays pending
     * until a sync uploads it.
     */
    private fun clock() = Clock(employeeId = "emp-001", timeId = "T1001", timestamp = ZonedDateTime.now(),
        mode = ClockMode.TimeAttendance, direction = ClockDirection.In)

    @Test
    fun `sync uploads the device's clocks, fetches employees, and a deactivation locks sync out`() = runBlocking {
        startApp(BackendStandIn.url)
        // Seeds an employee that only the backend has, so finding it on the device later shows the
        // fetch ran.
        BackendStandIn.post("/_stand-in/employees",
            """{"id":"emp-009","number":"1009","timeId":"T1009","firstName":"Ida","lastName":"Novak"}""")
        val service = koin<ActiveSyncService>()
        // initialize runs before the event is posted, so the service is set up when UnlockSync
        // arrives.
        service.initialize()
        koin<ClockRepository>().upsertClock(clock())

        koin<EventBus>().post(AppEvent.UnlockSync)
        // Waits, for up to 30 s each, first until a sync has been recorded and no employee has
        // pending clocks, then until the status settles on Idle.
        withTimeout(30_000) { service.lastSync.first { it != null && koin<ClockRepository>().getEmployeeIdsWithPendingClocks().isEmpty() } }
        withTimeout(30_000) { service.status.first { it == ActiveSyncStatus.Idle } }

        // The backend's state must contain the uploaded clock's employeeId, showing the upload
        // reached it.
        assertTrue(BackendStandIn.get("/_stand-in/state").contains("\"employeeId\":\"emp-001\""))
        assertTrue("emp-009" in koin<EmployeeRepository>().getAllowedIds())

        // The event is emitted only after one socket is connected, so a client is there to receive
        // it.
        BackendStandIn.awaitSockets(1)
        BackendStandIn.emit("""{"event":"device_deactivated"}""")
        withTimeout(20_000) { service.status.first { it is ActiveSyncStatus.MDMError } }
        // After deactivation a manual sync is refused and returns false.
        assertFalse(service.triggerManualSync())
    }

    @Test
    fun `with the backend unreachable a sync fails and clocks stay pending`() = runBlocking {
        // No backend answers at this base URL, so the sync fails instead of completing.
        startApp("http://127.0.0.1:9")
        val service = koin<ActiveSyncService>()
        service.initialize()
        koin<ClockRepository>().upsertClock(clock())

        koin<EventBus>().post(AppEvent.UnlockSync)
        val error = withTimeout(30_000) { service.status.first { it is ActiveSyncStatus.SynchronizationError } }

        // Only a non-empty error text is required, since its exact kind depends on how the
        // connection fails.
        assertTrue((error as ActiveSyncStatus.SynchronizationError).error.toString().isNotEmpty())
        // The failed sync leaves the clock pending under its employee.
        assertEquals(listOf("emp-001"), koin<ClockRepository>().getEmployeeIdsWithPendingClocks())
    }

    companion object {
        /**
         * The keystore provider brackets the whole class run: it is installed before
         * BackendStandIn starts and removed after it stops, and one BackendStandIn serves both
         * tests.
         */
        @BeforeClass @JvmStatic fun startBackend() { AndroidKeyStoreProvider.install(); BackendStandIn.start() }
        @AfterClass @JvmStatic fun stopBackend() { BackendStandIn.stop(); AndroidKeyStoreProvider.uninstall() }
    }
}
