/*
 * Registers the update service with Koin as one shared instance, built from the Android
 * application context plus an HttpClient and a manifest-URL use case taken from the graph.
 */
package com.quavalia.feature.updates.data.di

import com.quavalia.core.domain.usecases.GetUpdatesManifestUrlUseCase
import com.quavalia.feature.updates.data.AndroidUpdateServiceImpl
import com.quavalia.feature.updates.domain.UpdateService
import io.ktor.client.HttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val automaticUpdatesDataModule =
    module {
        single<UpdateService> {
            // Both get calls need those types declared in some loaded module, or creating this
            // service fails.
            AndroidUpdateServiceImpl(
                context = androidApplication(),
                httpClient = get<HttpClient>(),
                getUpdatesManifestUrlUseCase = get<GetUpdatesManifestUrlUseCase>(),
            )
        }
    }
