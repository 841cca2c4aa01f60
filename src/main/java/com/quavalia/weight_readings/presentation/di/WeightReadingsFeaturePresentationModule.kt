/*
 * Registers the weight readings view model with Koin, building it with a WeighingService resolved
 * from the dependency graph.
 */
package com.quavalia.weight_readings.presentation.di

import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.weight_readings.presentation.WeightReadingsScreenViewModel

import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val weightReadingsFeaturePresentationModule = module {
    viewModel{ WeightReadingsScreenViewModel(get<WeighingService>()) }
}
