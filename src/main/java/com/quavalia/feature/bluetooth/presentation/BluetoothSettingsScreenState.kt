/*
 * Immutable screen state that pairs the Bluetooth state with two separate device lists, available
 * and connected, for rendering.
 */
package com.quavalia.feature.bluetooth.presentation

import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothState

data class BluetoothSettingsScreenState(
    val bluetoothConnectionState: BluetoothState,
    val availableDevices: List<BluetoothDevice>,
    val connectedDevices: List<BluetoothDevice>,
)
