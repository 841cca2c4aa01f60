/*
 * Provides ready-made sample composables for the Bluetooth settings UI. screenLambda renders
 * BluetoothSettingsScreen in the Searching state, with one connected and one available sample
 * device, both using the same address, and two empty callbacks. surfaceLambda wraps that same
 * screen in a Material Surface, and iconLambda draws the settings icon in the onSurface color.
 * surfaceLambda is declared first but only reads screenLambda when it is invoked, which happens
 * after the object has finished initializing, so the forward reference is already set.
 */
package com.quavalia.feature.bluetooth.presentation

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.presentation.designsystem.BluetoothSettings

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsBluetoothSettingsScreen {
    /**
     * Sample [BluetoothSettingsScreen] wrapped in a surface.
     */
    @JvmStatic
    val surfaceLambda: @Composable () -> Unit = {
        Surface(content = ComposableSingletonsBluetoothSettingsScreen.screenLambda)
    }

    /**
     * [BluetoothSettingsScreen] filled with sample devices.
     */
    @JvmStatic
    val screenLambda: @Composable () -> Unit = {
        BluetoothSettingsScreen(
            BluetoothSettingsScreenState(
                bluetoothConnectionState = BluetoothState.Searching,
                connectedDevices = listOf(
                    BluetoothDevice(
                        "Device 1",
                        "11:22:33:44:55:66",
                        false,
                        false,
                        0,
                    ),
                ),
                availableDevices = listOf(
                    BluetoothDevice(
                        "Device 2",
                        "11:22:33:44:55:66",
                        true,
                        true,
                        0,
                    ),
                ),
            ),
            {},
            {},
        )
    }

    /**
     * Bluetooth settings icon tinted with the surface content color.
     */
    @JvmStatic
    val iconLambda: @Composable () -> Unit = {
        Icon(
            BluetoothSettings,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
