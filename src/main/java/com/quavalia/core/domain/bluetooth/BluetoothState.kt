/*
 * Closed set of Bluetooth service states, so a `when` over them can be exhaustive.
 */
package com.quavalia.core.domain.bluetooth

sealed interface BluetoothState {
    data object Disabled : BluetoothState
    data object Enabled : BluetoothState
    data object Searching : BluetoothState
    data object Connected : BluetoothState
    data object Unsupported : BluetoothState
}
