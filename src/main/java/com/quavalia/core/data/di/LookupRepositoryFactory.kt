/*
 * Builds the lookup repository for Koin from the local and remote lookup data sources and the
 * setting repository, all resolved from the scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.LookupRepositoryImpl
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
import com.quavalia.core.domain.settings.SettingRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The local source comes first and the remote second, following the constructor's order.
 */
val lookupRepositoryFactory: Scope.(ParametersHolder) -> LookupRepositoryImpl = {
    LookupRepositoryImpl(
        get<LocalLookupDataSource>(),
        get<RemoteLookupDataSource>(),
        get<SettingRepository>(),
    )
}
