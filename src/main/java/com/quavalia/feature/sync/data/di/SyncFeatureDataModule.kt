/*
 * Registers Koin singletons for sync. The RealtimeSyncChannel implementation is chosen from the
 * backend kind when that singleton is created. The sync service is built from injected
 * dependencies and exposed as ActiveSyncService.
 */
package com.quavalia.feature.sync.data.di

import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.feature.sync.data.ActiveSyncServiceImpl
import com.quavalia.feature.sync.data.realtime.DdLongPollRealtimeChannel
import com.quavalia.feature.sync.data.realtime.SocketIoRealtimeChannel
import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.RealtimeSyncChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Sync data module: active sync service, realtime trigger (Socket.IO / DD long-poll).
 */
val syncFeatureDataModule =
    module {
        single<RealtimeSyncChannel> {
            // The channel gets its own IO scope with a SupervisorJob, so one failed child
            // coroutine does not cancel the others.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // DDConnect selects the long-poll channel, and every other backend kind selects
            // Socket.IO.
            if (get<BackendProvider>().kind == BackendKind.DDConnect) {
                DdLongPollRealtimeChannel(get(), scope)
            } else {
                SocketIoRealtimeChannel(
                    get(),
                    get(),
                    get(),
                    get(),
                    scope,
                )
            }
        }

        single {
            // Koin resolves all seventeen constructor arguments by type, and bind also registers
            // this single instance under ActiveSyncService.
            ActiveSyncServiceImpl(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
            )
        } bind ActiveSyncService::class
    }
