package com.quavalia.feature.home.presentation.di

import com.quavalia.feature.home.presentation.homescreen.HomeScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Koin DI module for the home screen presentation layer.
 *
 * Registers the HomeScreenViewModel as a Koin ViewModel.
 */
val homeScreenPresentationModule = module {
    // Each ViewModelStoreOwner gets its own instance, which is kept across configuration changes.
    viewModelOf(::HomeScreenViewModel)
}
