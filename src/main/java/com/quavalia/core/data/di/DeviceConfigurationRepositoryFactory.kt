/*
 * Builds the device configuration repository for Koin from a remote data source, session storage
 * and the setting repository, all resolved from the scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.DeviceConfigurationRepositoryImpl
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.RemoteDeviceConfigurationDataSource
import com.quavalia.core.domain.settings.SettingRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Arguments are passed by position, so their order must match the constructor's parameters.
 */
val deviceConfigurationRepositoryFactory: Scope.(ParametersHolder) -> DeviceConfigurationRepositoryImpl = {
    DeviceConfigurationRepositoryImpl(
        get<RemoteDeviceConfigurationDataSource>(),
        get<SessionStorage>(),
        get<SettingRepository>(),
    )
}
