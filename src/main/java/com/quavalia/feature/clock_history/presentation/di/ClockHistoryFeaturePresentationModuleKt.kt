/*
 * Defines a Koin module that builds ClockHistoryScreenViewModel on request, resolving its five
 * constructor dependencies from the Koin container.
 */
package com.quavalia.feature.clock_history.presentation.di

import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.feature.clock_history.presentation.ClockHistoryScreenViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val clockHistoryFeaturePresentationModule: Module = module {
    viewModel {
        // Arguments are passed by position, so their order must match the constructor's parameter
        // order; each get throws if no definition for that type is registered.
        ClockHistoryScreenViewModel(
            get<EmployeeRepository>(),
            get<EmployeeClockRepository>(),
            get<SettingRepository>(),
            get<ClockRepository>(),
            get<BackendProvider>(),
        )
    }
}
