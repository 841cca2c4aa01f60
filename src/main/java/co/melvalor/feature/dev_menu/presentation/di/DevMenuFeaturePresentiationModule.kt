/*
 * Koin module that registers DevMenuScreenViewModel, with Koin supplying its constructor
 * arguments.
 */
package co.melvalor.feature.dev_menu.presentation.di

import co.melvalor.feature.dev_menu.presentation.DevMenuScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val devMenuScreenFeaturePresentationModule = module {
    viewModelOf(::DevMenuScreenViewModel)
}
