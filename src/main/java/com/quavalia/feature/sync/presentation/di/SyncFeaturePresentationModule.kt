/*
 * Koin module whose only definition lets ActiveSyncViewModel be injected, with its constructor
 * arguments resolved from definitions in other modules.
 */
package com.quavalia.feature.sync.presentation.di

import com.quavalia.feature.sync.presentation.ActiveSyncViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Sync presentation module: the view model behind the sync status card, indicator and dialog.
 */
val syncFeaturePresentationModule =
    module {
        viewModelOf(::ActiveSyncViewModel)
    }
