/*
 * Builds the session information repository for Koin from the remote session data source and the
 * session storage resolved in the scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.SessionInformationRepositoryImpl
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.session.RemoteSessionDataSource
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val sessionInformationRepositoryFactory: Scope.(ParametersHolder) -> SessionInformationRepositoryImpl = {
    SessionInformationRepositoryImpl(
        get<RemoteSessionDataSource>(),
        get<SessionStorage>(),
    )
}
