/*
 * Starts Koin with coreDatabaseModule, coreNetworkModule and coreDataModule, plus a small module
 * that supplies the backend config and the activation SharedPreferences, and then resolves the
 * bindings that these modules provide. The backend kind passed to start decides which AuthStrategy
 * the graph returns, so the one test starts the graph twice and stops it in between. Teardown
 * stops Koin and drops the database singleton, so every run opens its own database instance.
 */
package com.quavalia.core.data.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.data.backend.StartupBackendConfig
import com.quavalia.core.data.networking.AuthStrategy
import com.quavalia.core.data.networking.DdAuthStrategy
import com.quavalia.core.data.networking.RcAuthStrategy
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.LocalDataCleaner
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.device.DeviceConfigurationRepository
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.session.SessionInformationRepository
import com.quavalia.core.domain.usecases.IsDeviceActivatedUseCase
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/** coreDataModule with the modules the app loads beside it, as RemoteClockingApplication starts them. */
@RunWith(RobolectricTestRunner::class)
class CoreDataModuleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun stop() {
        stopKoin()
        // Closes the RemoteClockingDatabase cached in its static INSTANCE field and then nulls the
        // field, so the next start of the graph builds a new instance rather than reusing this
        // one.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    private fun start(kind: BackendKind) = startKoin {
        androidContext(app)
        modules(
            module {
                // Only the backend kind varies between starts, and it decides whether the graph
                // yields DdAuthStrategy or RcAuthStrategy.
                single { StartupBackendConfig(kind, "") }
                single<SharedPreferences> { app.getSharedPreferences("activation_info", Context.MODE_PRIVATE) }
            },
            coreDatabaseModule, coreNetworkModule, coreDataModule,
        )
    }

    @Test
    fun `the auth strategy follows the backend and the repositories resolve`() = runBlocking {
        start(BackendKind.DDConnect)
        assertTrue(get<AuthStrategy>(AuthStrategy::class.java) is DdAuthStrategy)
        // Resolving each class is the check: a missing or unresolvable binding throws here.
        listOf(
            HttpClient::class.java, ClockRepository::class.java, EmployeeRepository::class.java,
            EmployeeAuthRepository::class.java, LookupRepository::class.java,
            DeviceConfigurationRepository::class.java, SessionInformationRepository::class.java,
            LocalDataCleaner::class.java,
        ).forEach { get<Any>(it) }
        // With nothing stored in the preferences of a fresh test app, the device reads as not
        // activated.
        assertFalse(get<IsDeviceActivatedUseCase>(IsDeviceActivatedUseCase::class.java).execute())
        // Koin refuses a second startKoin while one is running, so the DDConnect graph is stopped
        // before the RC one starts; the After hook then stops the RC graph.
        stop()

        start(BackendKind.RC)
        assertTrue(get<AuthStrategy>(AuthStrategy::class.java) is RcAuthStrategy)
    }
}
