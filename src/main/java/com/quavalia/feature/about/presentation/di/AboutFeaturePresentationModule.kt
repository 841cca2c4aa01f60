/*
 * Registers AboutScreenViewModel with Koin, resolving both constructor arguments from the
 * container by type.
 */
package com.quavalia.feature.about.presentation.di

import com.quavalia.feature.about.presentation.AboutScreenViewModel

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val aboutFeaturePresentationModule = module {
    viewModel { AboutScreenViewModel(get(), get()) }
}
