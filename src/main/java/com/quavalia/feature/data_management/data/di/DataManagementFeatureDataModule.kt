/*
 * Registers the four data-management use-case implementations in Koin as singletons, one instance
 * per container created on first request; singleOf fills constructor parameters from the graph, so
 * their dependencies must be declared in a loaded module.
 */
package com.quavalia.feature.data_management.data.di

import com.quavalia.feature.data_management.data.ExportBiometricTemplatesUseCaseImpl
import com.quavalia.feature.data_management.data.ExportClockDataUseCaseImpl
import com.quavalia.feature.data_management.data.ImportBiometricTemplatesUseCaseImpl
import com.quavalia.feature.data_management.data.ImportDataUseCaseImpl
import com.quavalia.feature.data_management.domain.ExportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ExportClockDataUseCase
import com.quavalia.feature.data_management.domain.ImportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ImportDataUseCase
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val dataManagementFeatureDataModule = module {
    // bind lets callers request the domain interface; without it only the Impl type would resolve.
    singleOf(::ExportClockDataUseCaseImpl) bind ExportClockDataUseCase::class
    singleOf(::ImportDataUseCaseImpl) bind ImportDataUseCase::class
    singleOf(::ExportBiometricTemplatesUseCaseImpl) bind ExportBiometricTemplatesUseCase::class
    singleOf(::ImportBiometricTemplatesUseCaseImpl) bind ImportBiometricTemplatesUseCase::class
}
