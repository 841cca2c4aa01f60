/*
 * Wires the app's remote data sources and its network monitor into Koin as singletons that are
 * created on first request. Each data source gets its HttpClient from the container. Five of the
 * six data source bindings choose an implementation from BackendProvider.kind, while the session
 * source uses one implementation for every backend. Because a single keeps its first instance, the
 * backend kind in effect at first resolution decides the implementation for the life of the
 * container, and later changes to BackendProvider are not seen.
 */
package com.quavalia.core.api.di

import com.quavalia.core.api.NetworkMonitorServiceImpl
import com.quavalia.core.api.clock.KtorDdClockDataSource
import com.quavalia.core.api.clock.KtorRemoteClockDataSource
import com.quavalia.core.api.device.KtorDdDeviceConfigurationDataSource
import com.quavalia.core.api.device.KtorRemoteDeviceConfigurationDataSource
import com.quavalia.core.api.employee.KtorDdEmployeeDataSource
import com.quavalia.core.api.employee.KtorRemoteEmployeeDataSource
import com.quavalia.core.api.employee_auth.KtorDdAuthenticationTemplateDataSource
import com.quavalia.core.api.employee_auth.KtorRemoteAuthenticationTemplateDataSource
import com.quavalia.core.api.lookup.KtorDdLookupDataSource
import com.quavalia.core.api.lookup.KtorRemoteLookupDataSource
import com.quavalia.core.api.session.KtorRemoteSessionDataSource
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.device.RemoteDeviceConfigurationDataSource
import com.quavalia.core.domain.employee.RemoteEmployeeDataSource
import com.quavalia.core.domain.employee_auth.RemoteAuthenticationTemplateDataSource
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
import com.quavalia.core.domain.session.RemoteSessionDataSource
import com.quavalia.core.domain.DdSyncCursorStorage
import com.quavalia.core.domain.events.EventBus

import io.ktor.client.HttpClient

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Core network Koin single registrations.
 *
 * Registers the Ktor-backed remote data sources and the
 * [NetworkMonitorService] implementation.
 *
 * Data sources that differ between the DDConnect backend and the other
 * backend read [BackendProvider.kind] when the single is created and pick
 * the matching implementation.
 */
val coreNetworkModule = module {
    // androidContext() fails unless Koin was started with an Android context. EventBus is not
    // declared here, so it must be registered elsewhere in the container.
    single<NetworkMonitorService> {
        NetworkMonitorServiceImpl(
            androidContext(),
            get<EventBus>(),
        )
    }
    single<RemoteEmployeeDataSource> {
        // The else arm catches every non-DDConnect kind, including any kind added later, so new
        // kinds get the generic implementation.
        when (get<BackendProvider>().kind) {
            // Only this branch asks for DdSyncCursorStorage, so that binding must exist when the
            // backend is DDConnect. Other backends never resolve it.
            BackendKind.DDConnect -> KtorDdEmployeeDataSource(get<HttpClient>(), get<DdSyncCursorStorage>())
            else -> KtorRemoteEmployeeDataSource(get<HttpClient>())
        }
    }
    single<RemoteClockDataSource> {
        when (get<BackendProvider>().kind) {
            BackendKind.DDConnect -> KtorDdClockDataSource(get<HttpClient>())
            else -> KtorRemoteClockDataSource(get<HttpClient>())
        }
    }
    single<RemoteLookupDataSource> {
        when (get<BackendProvider>().kind) {
            BackendKind.DDConnect -> KtorDdLookupDataSource(get<HttpClient>())
            else -> KtorRemoteLookupDataSource(get<HttpClient>())
        }
    }
    // singleOf fills the constructor parameters by type through get(), and bind makes the instance
    // available under the interface type.
    singleOf(::KtorRemoteSessionDataSource) bind RemoteSessionDataSource::class
    single<RemoteDeviceConfigurationDataSource> {
        when (get<BackendProvider>().kind) {
            BackendKind.DDConnect -> KtorDdDeviceConfigurationDataSource(get<HttpClient>())
            else -> KtorRemoteDeviceConfigurationDataSource(get<HttpClient>())
        }
    }
    // Uses the same DDConnect-or-else selection as the other switched bindings.
    single<RemoteAuthenticationTemplateDataSource> {
        when (get<BackendProvider>().kind) {
            BackendKind.DDConnect -> KtorDdAuthenticationTemplateDataSource(get<HttpClient>())
            else -> KtorRemoteAuthenticationTemplateDataSource(get<HttpClient>())
        }
    }
}
