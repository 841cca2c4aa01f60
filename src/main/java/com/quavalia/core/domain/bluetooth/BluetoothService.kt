/*
 * Bluetooth contract that exposes devices, incoming bytes and its own state as state flows, which
 * change in response to the scanning and connection calls.
 */
package com.quavalia.core.domain.bluetooth

import kotlinx.coroutines.flow.StateFlow

interface BluetoothService {
    val availableDevices: StateFlow<List<BluetoothDevice>>
    val connectedDevices: StateFlow<List<BluetoothDevice>>
    val liveData: StateFlow<ByteArray>
    val serviceState: StateFlow<BluetoothState>

    fun startScanning()
    fun stopScanning()
    suspend fun autoConnectToAddress(address: String)
    suspend fun toggleDeviceConnection(device: BluetoothDevice)
}
