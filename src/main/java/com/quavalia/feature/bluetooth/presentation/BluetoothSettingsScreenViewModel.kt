/*
 * Keeps the Bluetooth settings screen state, which Compose observes, in step with a
 * BluetoothService and passes the user's actions on to it. Three coroutines started at
 * construction each collect one service stream and copy its latest value into the single state
 * object on the main thread. Actions arrive through onAction. Most become service calls run on the
 * IO dispatcher. One opens the system Bluetooth settings. Connecting a device also stores its
 * address as the default weighing device in the settings repository.
 */
package com.quavalia.feature.bluetooth.presentation

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.toSettingValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class BluetoothSettingsScreenViewModel(
    private val bluetoothService: BluetoothService,
    private val settingsRepository: SettingRepository,
) : ViewModel() {
    /**
     * Holds Disabled and two empty lists until the service streams emit. Only this class can
     * replace it, and each replacement is a whole new copy, so Compose sees a changed value.
     */
    var state by mutableStateOf(
        BluetoothSettingsScreenState(
            bluetoothConnectionState = BluetoothState.Disabled,
            availableDevices = emptyList(),
            connectedDevices = emptyList()
        )
    )
        private set

    init {
        // Collect Bluetooth state
        viewModelScope.launch {
            // Each update copies the current state and changes one field, so values written by the
            // other two collectors are kept. All writes happen on the main thread, so they cannot
            // interleave and overwrite each other.
            bluetoothService.serviceState.collect { bluetoothState ->
                withContext(Dispatchers.Main) {
                    state = state.copy(bluetoothConnectionState = bluetoothState)
                }
            }
        }

        // Collect available devices
        viewModelScope.launch {
            bluetoothService.availableDevices.collect { devices ->
                withContext(Dispatchers.Main) {
                    state = state.copy(availableDevices = devices)
                }
            }
        }

        // Collect connected devices
        viewModelScope.launch {
            bluetoothService.connectedDevices.collect { devices ->
                withContext(Dispatchers.Main) {
                    state = state.copy(connectedDevices = devices)
                }
            }
        }
    }

    fun onAction(action: BluetoothSettingsScreenAction) {
        when (action) {
            is BluetoothSettingsScreenAction.ToggleDeviceConnection -> toggleDeviceConnection(action.device)
            is BluetoothSettingsScreenAction.OpenSystemBluetoothSettings -> openSystemBluetoothSettings(action.context)
            BluetoothSettingsScreenAction.StartScanning -> startScanning()
            BluetoothSettingsScreenAction.StopScanning -> stopScanning()
        }
    }

    private fun openSystemBluetoothSettings(context: Context) {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        // Required because the given context may not be an Activity, and starting an activity from
        // a non-Activity context without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun toggleDeviceConnection(device: BluetoothDevice) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                Timber.d("Toggling device connection")
                bluetoothService.toggleDeviceConnection(device)
                // If we're trying to connect (not disconnect)
                if (!device.isConnected) {
                    // Save the weighing device address for auto-reconnect
                    Timber.d("Saving device address for auto-reconnect")
                    // The device object carries its connection flag from before the toggle, so
                    // false here means a connect attempt. The address is saved only after the
                    // toggle call returns, and nothing is saved if that call throws.
                    settingsRepository.upsertSetting(
                        setting = Setting(
                            id = SettingId.WeighingDefaultDevice,
                            value = device.address.toSettingValue(),
                            type = SettingType.String,
                        )
                    )
                }
            }
        }
    }

    private fun startScanning() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                bluetoothService.startScanning()
            }
        }
    }

    private fun stopScanning() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                bluetoothService.stopScanning()
            }
        }
    }
}
