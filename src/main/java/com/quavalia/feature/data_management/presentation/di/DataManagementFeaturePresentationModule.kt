/*
 * Registers DataManagementScreenViewModel with Koin, which builds it by resolving each constructor
 * parameter from its container.
 */
package com.quavalia.feature.data_management.presentation.di

import com.quavalia.feature.data_management.presentation.DataManagementScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val dataManagementFeaturePresentationModule =
    module {
      viewModelOf(::DataManagementScreenViewModel)
    }
