/*
 * Registers a Koin module that supplies UpdateService as a single AndroidUpdateServiceImpl, so
 * every caller shares one instance.
 */
package com.quavalia.feature.updates.data.di

import com.quavalia.feature.updates.data.AndroidUpdateServiceImpl
import com.quavalia.feature.updates.domain.UpdateService
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Binds the automatic-updates feature's [UpdateService] to its Android implementation.
 */
internal val automaticUpdatesFeatureDataModule = module {
    single<UpdateService> {
        // Each get() is resolved by type from the Koin graph when the service is first requested.
        AndroidUpdateServiceImpl(
            androidApplication(),
            get(),
            get(),
            get(),
        )
    }
}
