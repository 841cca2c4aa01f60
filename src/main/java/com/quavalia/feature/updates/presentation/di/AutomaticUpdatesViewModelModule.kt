/*
 * Koin module that provides the automatic updates screen's view model for injection.
 */
package com.quavalia.feature.updates.presentation.di

import com.quavalia.feature.updates.presentation.AutomaticUpdatesScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val automaticUpdatesViewModelModule =
    module {

        // viewModelOf resolves each constructor parameter from the Koin graph.
        viewModelOf(::AutomaticUpdatesScreenViewModel)
    }
