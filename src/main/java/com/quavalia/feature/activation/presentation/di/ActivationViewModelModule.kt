package com.quavalia.feature.activation.presentation.di

import com.quavalia.feature.activation.presentation.activation.ActivationViewModel
import com.quavalia.feature.activation.presentation.permissions.PermissionScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Koin ViewModel module for the activation feature.
 * Registers ActivationViewModel and PermissionScreenViewModel.
 */
val activationViewModelModule = module {
    // Constructor parameters are resolved from Koin, so a missing binding throws when the
    // ViewModel is first requested.
    viewModelOf(::ActivationViewModel)
    viewModelOf(::PermissionScreenViewModel)
}
