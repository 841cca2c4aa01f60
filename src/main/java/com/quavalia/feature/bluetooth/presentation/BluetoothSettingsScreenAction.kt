/*
 * Defines the closed set of actions the Bluetooth settings screen can send: start or stop
 * scanning, toggle one device's connection, or open system Bluetooth settings.
 */
package com.quavalia.feature.bluetooth.presentation

import android.content.Context
import com.quavalia.core.domain.bluetooth.BluetoothDevice

sealed interface BluetoothSettingsScreenAction {
    data object StartScanning : BluetoothSettingsScreenAction
    data object StopScanning : BluetoothSettingsScreenAction
    data class ToggleDeviceConnection(
        val device: BluetoothDevice,
    ) : BluetoothSettingsScreenAction

    /**
     * Unlike the other actions, carries an Android Context.
     */
    data class OpenSystemBluetoothSettings(
        val context: Context
    ) : BluetoothSettingsScreenAction
}
