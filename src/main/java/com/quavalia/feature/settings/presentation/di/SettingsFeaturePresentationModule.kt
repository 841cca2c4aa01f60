/*
 * Declares the Koin module that supplies the settings screen view model.
 */
package com.quavalia.feature.settings.presentation.di

import com.quavalia.feature.settings.presentation.SettingsScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val settingsFeaturePresentationModule =
    module {
        // Constructor arguments are resolved from other Koin definitions.
        viewModelOf(::SettingsScreenViewModel)
    }
