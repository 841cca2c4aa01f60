/*
 * Koin module that wires up the advanced menu's view model.
 */
package com.quavalia.feature.advanced.presentation.di

import com.quavalia.feature.advanced.presentation.AdvancedMenuViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val advancedFeaturePresentationModule: Module = module {
    // viewModelOf calls the constructor reference, supplying each parameter from the Koin graph.
    viewModelOf(::AdvancedMenuViewModel)
}
