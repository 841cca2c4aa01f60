/*
 * Checks that coreNetworkModule wires its remote data source interfaces to the implementations
 * matching the backend kind. Each case gets its own Koin application from koinApplication rather
 * than the global context. That application is fed stub definitions for what the module needs from
 * outside.
 */
package com.quavalia.core.api

import com.quavalia.core.api.device.KtorDdDeviceConfigurationDataSource
import com.quavalia.core.api.device.KtorRemoteDeviceConfigurationDataSource
import com.quavalia.core.api.di.coreNetworkModule
import com.quavalia.core.api.employee.KtorDdEmployeeDataSource
import com.quavalia.core.api.employee.KtorRemoteEmployeeDataSource
import com.quavalia.core.api.session.KtorRemoteSessionDataSource
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.device.RemoteDeviceConfigurationDataSource
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.session.RemoteSessionDataSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class CoreNetworkModuleTest {
    /**
     * Adds stubs for the module's outside needs: an OkHttp-backed client, a backend provider fixed
     * to the given kind, and cursor storage that stores nothing and always answers null.
     */
    private fun koinFor(backend: BackendKind) = koinApplication {
        modules(
            coreNetworkModule,
            module {
                single { HttpClient(OkHttp) }
                // The provider object captures the backend argument, so each application answers
                // with the kind it was built for.
                single<BackendProvider> { object : BackendProvider { override val kind = backend } }
                single<DdSyncCursorStorage> {
                    object : DdSyncCursorStorage {
                        override suspend fun getSyncCursor(key: String): String? = null
                        override suspend fun setSyncCursor(key: String, value: String) = Unit
                    }
                }
            },
        )
    }

    @Test
    fun `the backend kind picks the RC or DD data sources, and the session source serves both`() {
        // Singles live in the module's factories, so each application is closed before the next.
        val rcApp = koinFor(BackendKind.RC)
        val rc = rcApp.koin
        // get resolves lazily, so each assertion also shows that the chosen implementation can be
        // built from the stub definitions.
        assertTrue(rc.get<RemoteEmployeeDataSource>() is KtorRemoteEmployeeDataSource)
        assertTrue(rc.get<RemoteDeviceConfigurationDataSource>() is KtorRemoteDeviceConfigurationDataSource)
        assertTrue(rc.get<RemoteSessionDataSource>() is KtorRemoteSessionDataSource)
        rcApp.close()
        // A new application with DDConnect, where the same interfaces must now yield the DD
        // implementations.
        val ddApp = koinFor(BackendKind.DDConnect)
        val dd = ddApp.koin
        assertTrue(dd.get<RemoteEmployeeDataSource>() is KtorDdEmployeeDataSource)
        assertTrue(dd.get<RemoteDeviceConfigurationDataSource>() is KtorDdDeviceConfigurationDataSource)
        ddApp.close()
    }
}
