/*
 * Declares Koin view-model definitions for the activation feature's screens, which can only obtain
 * them after this module is loaded into Koin.
 */
package com.quavalia.feature.activation.presentation.di

import com.quavalia.feature.activation.presentation.activation.ActivationViewModel
import com.quavalia.feature.activation.presentation.deprovision.DeProvisionViewModel
import com.quavalia.feature.activation.presentation.intro.IntroScreenViewModel
import com.quavalia.feature.activation.presentation.permissions.PermissionScreenViewModel
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

val activationFeaturePresentationModule: Module = module {
    // Each get() resolves a constructor argument by type from loaded modules; a missing definition
    // fails only when this view model is first created.
    viewModel { ActivationViewModel(get(), get(), get(), get(), get(), get()) }
    viewModel { PermissionScreenViewModel() }
    viewModel { IntroScreenViewModel(get()) }
    viewModel { DeProvisionViewModel(get(), get()) }
}
