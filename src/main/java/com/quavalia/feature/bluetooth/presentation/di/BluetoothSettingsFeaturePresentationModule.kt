/*
 * Registers the Bluetooth settings view model with Koin.
 */
package com.quavalia.feature.bluetooth.presentation.di

import com.quavalia.feature.bluetooth.presentation.BluetoothSettingsScreenViewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

val bluetoothSettingsFeaturePresentationModule = module {
    // Koin resolves each constructor parameter from the graph.
    viewModelOf(::BluetoothSettingsScreenViewModel)
}
