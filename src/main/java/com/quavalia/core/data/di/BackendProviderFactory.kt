/*
 * Builds the backend provider from the startup backend configuration resolved in the Koin scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.backend.BackendProviderImpl
import com.quavalia.core.data.backend.StartupBackendConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Marked internal, so only this module can register it.
 */
internal val backendProviderFactory: Scope.(ParametersHolder) -> BackendProviderImpl = {
    BackendProviderImpl(
        get<StartupBackendConfig>(),
    )
}
