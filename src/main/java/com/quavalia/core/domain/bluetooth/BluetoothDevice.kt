/*
 * Immutable snapshot of one Bluetooth device's identity, connection flags and signal strength.
 */
package com.quavalia.core.domain.bluetooth

data class BluetoothDevice(
    val name: String,
    val address: String,
    val isConnected: Boolean,
    val isConnecting: Boolean,
    val rssi: Int,
)
