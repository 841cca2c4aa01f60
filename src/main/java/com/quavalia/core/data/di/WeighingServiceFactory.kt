/*
 * Builds the weighing service for Koin from the Bluetooth service and the setting repository, both
 * resolved from the calling scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.WeighingServiceImpl
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.settings.SettingRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val weighingServiceFactory: Scope.(ParametersHolder) -> WeighingServiceImpl = {
    WeighingServiceImpl(
        get<BluetoothService>(),
        get<SettingRepository>(),
    )
}
