/*
 * Registers AutomaticUpdateViewModel with Koin, giving it the Android application context plus
 * three services resolved from other loaded modules.
 */
package com.quavalia.feature.updates.presentation.di

import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.feature.updates.domain.UpdateService
import com.quavalia.feature.updates.presentation.AutomaticUpdateViewModel

val automaticUpdatesFeaturePresentationModule = module {
    viewModel {
        // Each get call resolves when the view model is created, so a missing binding fails at
        // that point.
        AutomaticUpdateViewModel(
            applicationContext = androidApplication(),
            getDeviceInfoUseCase = get<GetDeviceInfoUseCase>(),
            updateService = get<UpdateService>(),
            networkMonitorService = get<NetworkMonitorService>(),
        )
    }
}
