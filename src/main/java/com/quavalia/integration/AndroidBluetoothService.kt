/*
 * Bridges Android's Bluetooth LE stack to the app's BluetoothService interface, publishing adapter
 * state, scanned devices, connected devices and the latest received bytes as StateFlows. A
 * broadcast receiver follows the adapter switching on and off, and scanning fills the available
 * list from ScanCallback results until it stops itself ten seconds later. Connecting opens a GATT
 * connection through the shared mGattHandler. When services are discovered, the handler enables
 * the first readable characteristic that notifies or indicates and marks the device connected;
 * each later notification then overwrites liveData. Open GATT handles are kept in mBluetoothGatts,
 * one per device address, and removeConnectedDevice closes the handle for that address and clears
 * liveData.
 */
package com.quavalia.integration

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.quavalia.core.domain.InterruptibleCountdownTimer
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.bluetooth.BluetoothState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Lint permission checks are suppressed for the whole class, and none of its methods check
 * Bluetooth permissions themselves.
 */
@SuppressLint("MissingPermission")
class AndroidBluetoothService(private val applicationContext: Context) : BluetoothService {

    companion object {
        /**
         * Standard Client Characteristic Configuration descriptor (0x2902); writing it on the
         * peripheral switches notifications or indications on for the characteristic that owns it.
         */
        const val CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = "00002902-0000-1000-8000-00805F9B34FB"
    }

    /**
     * Runs the delayed scan-stop coroutine launched by startScanning.
     */
    private val mServiceScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    private val mBluetoothManager =
        applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null when the device has no Bluetooth adapter; init then leaves the state as Unsupported,
     * and every later use checks for null first.
     */
    private val mBluetoothAdapter: BluetoothAdapter? = mBluetoothManager.adapter
    private val mBluetoothServiceState = MutableStateFlow<BluetoothState>(BluetoothState.Unsupported)
    override val serviceState: StateFlow<BluetoothState> = mBluetoothServiceState.asStateFlow()
    private val mConnectedDevices = MutableStateFlow(listOf<BluetoothDevice>())
    override val connectedDevices: StateFlow<List<BluetoothDevice>> = mConnectedDevices.asStateFlow()
    private val mAvailableDevices = MutableStateFlow(listOf<BluetoothDevice>())
    override val availableDevices: StateFlow<List<BluetoothDevice>> = mAvailableDevices.asStateFlow()
    /**
     * Holds only the most recent payload from any connected device; it is an empty array at start
     * and after every device removal.
     */
    private val mLiveData = MutableStateFlow(ByteArray(0))
    override val liveData: StateFlow<ByteArray> = mLiveData.asStateFlow()

    /**
     * Only upsertGatt adds entries here, so there is at most one handle per device address.
     */
    private val mBluetoothGatts = MutableStateFlow(listOf<BluetoothGatt>())

    /**
     * The state passes through Enabled and, if the LE scanner is available, on to Searching.
     */
    private fun onBluetoothEnabled() {
        mBluetoothServiceState.update { BluetoothState.Enabled }
        startScanning()
    }

    private fun onBluetoothDisabled() {
        mConnectedDevices.update { emptyList() }
        mAvailableDevices.update { emptyList() }
        // Every tracked GATT handle is disconnected and closed before the list is emptied, so no
        // connection is left open once the adapter is off.
        mBluetoothGatts.getAndUpdate {
            it.forEach { gatt -> gatt.disconnect(); gatt.close() }
            emptyList()
        }
        mBluetoothServiceState.update { BluetoothState.Disabled }
    }

    private val mBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // A missing extra defaults to ERROR. Any value other than STATE_ON,
                        // including STATE_TURNING_ON and STATE_TURNING_OFF, takes the disabled
                        // path, so switching on runs onBluetoothDisabled for TURNING_ON and then
                        // onBluetoothEnabled for ON.
                        val state: Int = intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR
                        )
                        if (state == BluetoothAdapter.STATE_ON) {
                            onBluetoothEnabled()
                        } else {
                            onBluetoothDisabled()
                        }
                    }
                }
            }
        }

    /**
     * The branch is chosen by whether the connected list contains this device according to its
     * equals, not by a lookup of its address. A disconnected device goes back into the available
     * list with both flags cleared, and a connecting device is removed from it.
     */
    override suspend fun toggleDeviceConnection(device: BluetoothDevice) {
        Timber.d("Toggling connection for device: ${device.name} (address: ${device.address})")
        if (mConnectedDevices.value.contains(device)) {
            disconnectDevice(device)
            mAvailableDevices.update { existingList ->
                existingList + device.copy(isConnected = false, isConnecting = false)
            }
        } else {
            connectDevice(device)
            mAvailableDevices.update { devices ->
                devices - device
            }
        }
    }

    /**
     * The available list is cleared first, so it shows only results from this scan.
     */
    override fun startScanning() {
        Timber.d("Start scanning called")
        mAvailableDevices.update { emptyList() }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            Timber.d("Starting scanning")
            mBluetoothServiceState.update { BluetoothState.Searching }
            // Stopping before starting means a repeated call restarts the scan with the same
            // callback instead of registering it twice.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanHandler)
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanHandler)
            mServiceScope.launch {
                Timber.d("Starting scan termination count-down")
                // The scan ends after 10000 ms (10 s) unless stopScanning or a scan failure ends
                // it first.
                delay(10000L)
                onScanComplete()
            }
        } else {
            Timber.d("Cannot scan. Bluetooth adapter not enabled")
        }
    }

    override fun stopScanning() {
        Timber.d("Stop scanning called")
        onScanComplete()
    }

    /**
     * 20000 ms window that autoConnectToAddress starts or resets and any STATE_CONNECTED callback
     * stops. If it runs out, every entry in the connected list is disconnected, including entries
     * that are still connecting.
     */
    private val mAutoConnectCountDown = InterruptibleCountdownTimer(20000L) {
        Timber.d("Auto-connection timer expired")
        mConnectedDevices.value.forEach { disconnectDevice(it) }
    }

    /**
     * Connect to the device associated with the given address.
     * Starts the auto-connection countdown; connected devices are disconnected when it expires.
     * @param address address of the device to connect to
     */
    override suspend fun autoConnectToAddress(address: String) {
        // A missing or switched-off adapter raises a plain Exception, which the
        // IllegalArgumentException catch does not intercept.
        try {
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled) {
                throw Exception("Bluetooth is not enabled")
            }

            // The result is discarded. The call checks the address, because Android throws
            // IllegalArgumentException for a malformed address, and the catch rethrows that as an
            // Exception naming the address.
            mBluetoothAdapter.getRemoteDevice(address)
            // The countdown restarts on every call, even when this address is already in the
            // connected list.
            mAutoConnectCountDown.startOrReset()
            // A connection is skipped when any entry has this address, whether it is connected or
            // still connecting.
            if (mConnectedDevices.value.none { it.address == address }) {
                connectDevice(
                    BluetoothDevice(
                        name = "Unknown Device",
                        address = address,
                        isConnected = false,
                        isConnecting = true,
                        rssi = 0
                    )
                )
            }
        } catch (e: IllegalArgumentException) {
            throw Exception("Invalid device address: $address")
        }
    }

    /**
     * Shared end point for the timer, stopScanning and scan failure. With a scanner present, the
     * state becomes Connected if any device entry exists and Enabled otherwise; without one, it
     * becomes Disabled.
     */
    private fun onScanComplete() {
        Timber.d("Terminating scan")
        if (mBluetoothAdapter?.bluetoothLeScanner != null) {
            mBluetoothAdapter.bluetoothLeScanner.stopScan(mScanHandler)
            if(mConnectedDevices.value.isEmpty()) {
                mBluetoothServiceState.update { BluetoothState.Enabled }
            } else {
                mBluetoothServiceState.update { BluetoothState.Connected }
            }
        } else {
            mBluetoothServiceState.update { BluetoothState.Disabled }
        }
    }

    private fun onScanResult(result: ScanResult) {
        // Advertisers that do not accept connections are never listed.
        if (!result.isConnectable) {
            return
        }

        val mDevice = BluetoothDevice(
            name = result.device.name ?: "Unknown Device",
            address = result.device.address,
            isConnected = false,
            isConnecting = false,
            rssi = result.rssi
        )

        // A new reading replaces the entry with the same address, and the list is then sorted by
        // ascending rssi, so -80 comes before -40.
        mAvailableDevices.update { existingList ->
            (existingList.find { it.address == mDevice.address }?.let { existing ->
                (existingList - existing) + mDevice
            } ?: (existingList + mDevice)).sortedBy { it.rssi }
        }
    }

    private val mScanHandler: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onScanResult(result)
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            for (result in results) {
                onScanResult(result)
            }
        }

        // On a scan failure the scan is ended through onScanComplete, so the state leaves
        // Searching.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Timber.e("Error scanning for devices: $errorCode")
            onScanComplete()
        }
    }

    private val mGattHandler: BluetoothGattCallback = object : BluetoothGattCallback() {
        // Called whenever the device connection state changes, i.e. from disconnected to connected
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The countdown is shared, so the first device to connect stops it for every
                    // pending auto-connection.
                    mAutoConnectCountDown.stop()
                    // Connected to GATT server. Attempting to start service discovery.
                    with(gatt) {
                        if (discoverServices()) {
                            Timber.d("Starting service discovery for device: ${device.name} (address: ${device.address})")
                        } else {
                            Timber.e("Failed to start service discovery for device: ${device.name} (address: ${device.address})")
                            // If discovery cannot start, the handle is closed and the device entry
                            // is dropped, so the device never becomes connected.
                            gatt.disconnect()
                            gatt.close()
                            removeConnectedDevice(device.address)
                        }
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Disconnected from GATT server.
                    Timber.d("Disconnected from device: ${gatt.device.name} (address: ${gatt.device.address})")
                    // It is also closed here directly, in case it is no longer tracked.
                    removeConnectedDevice(gatt.device.address)
                    gatt.disconnect()
                    gatt.close()
                }
            }
        }

        // Called when the GATT services have been discovered
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Runs without checking status. Only one characteristic per device is subscribed, the
            // one chosen by findObservableCharacteristic.
            findObservableCharacteristic(gatt)?.also { characteristic ->
                gatt.setCharacteristicNotification(characteristic, true)
                Timber.d("Subscribed to serial characteristic notifications for device: ${gatt.device.name} (address: ${gatt.device.address})")
                // Without the configuration descriptor the method returns here, so the device
                // keeps its isConnecting entry and upsertConnectedDevice is never reached.
                val descriptor = characteristic.getDescriptor(
                    UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)
                ) ?: return
                // Kotlin infix calls bind tighter than !=, so this reads (properties and
                // PROPERTY_NOTIFY) != 0. Notification is preferred, and indication is used
                // otherwise; findObservableCharacteristic guarantees one of the two.
                val hasNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                // API 33 (TIRAMISU) added writeDescriptor with a value argument; older versions
                // set descriptor.value and then write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(
                        descriptor,
                        if (hasNotify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    )
                } else {
                    @Suppress("DEPRECATION")
                    descriptor.value =
                        if (hasNotify) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(descriptor)
                }
                // The gatt is already tracked from connectDevice; this keeps it tracked.
                upsertGatt(gatt)
                // The device is marked connected as soon as the descriptor write is issued,
                // without waiting for its result.
                upsertConnectedDevice(
                    BluetoothDevice(
                        name = gatt.device.name ?: "Unknown Device",
                        address = gatt.device.address,
                        isConnected = true,
                        isConnecting = false,
                        rssi = 0
                    )
                )
            } ?: run {
                Timber.e("No serial characteristic found for device: ${gatt.device.name} (address: ${gatt.device.address})")
                // GATT callbacks do not run on the main thread, so the Toast is posted to the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(applicationContext, "Unsupported device", Toast.LENGTH_SHORT).show()
                }
                gatt.close()
                removeConnectedDevice(gatt.device.address)
            }
        }

        // Called when a remote characteristic changes (received a message)
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Both overloads end in handleLiveDataRead, so the callback from either platform
            // version updates liveData.
            handleLiveDataRead(value)
        }

        @Deprecated("Deprecated in Java - here for compatibility reasons")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // A null value from the older callback becomes an empty array.
            handleLiveDataRead(characteristic.value ?: byteArrayOf())
        }
    }

    /**
     * Registers for adapter on/off broadcasts and sets the starting state from the adapter. No
     * scan starts here, even if Bluetooth is already on.
     */
    init {
        val actions = IntentFilter()
        actions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        applicationContext.registerReceiver(mBroadcastReceiver, actions)
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothServiceState.update { BluetoothState.Enabled }
            } else {
                mBluetoothServiceState.update { BluetoothState.Disabled }
            }
        }
    }

    /**
     * Returns the first characteristic, in service order, belonging to a primary service that is
     * readable and also notifies or indicates; secondary services are skipped. For example, READ
     * with NOTIFY matches, while NOTIFY alone does not. Returns null when there are no services or
     * none match.
     */
    private fun findObservableCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        return gatt.services?.firstNotNullOfOrNull { service ->
            if(service.type != BluetoothGattService.SERVICE_TYPE_PRIMARY)
                return@firstNotNullOfOrNull null
            service.characteristics?.firstOrNull { characteristic ->
                val hasRead = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
                val hasNotify = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
                val hasIndicate = characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
                if(hasRead && (hasNotify || hasIndicate)) {
                    Timber.d("Found desired characteristic: ${service.uuid}:${characteristic.uuid}")
                    return@firstOrNull true
                } else {
                    return@firstOrNull false
                }
            }
        }
    }

    private fun connectDevice(device: BluetoothDevice) {
        if (mBluetoothAdapter != null) {
            try {
                // The false argument asks for a direct connection rather than waiting for the
                // device to become available.
                val androidDevice: android.bluetooth.BluetoothDevice =
                    mBluetoothAdapter.getRemoteDevice(device.address) ?: return
                // Create a new GATT connection
                androidDevice.connectGatt(
                    applicationContext,
                    false,
                    mGattHandler
                )?.let { upsertGatt(it) }
                // The handle is tracked before the connection completes, so disconnectDevice can
                // close it while the device is still connecting. The entry carries isConnecting
                // true and the name Android reports.
                upsertConnectedDevice(
                    device.copy(
                        name = androidDevice.name ?: "Unknown Device",
                        isConnecting = true,
                        rssi = 0
                    )
                )

            } catch (e: IllegalArgumentException) {
                // A malformed address is only logged, so toggleDeviceConnection still changes the
                // available list for it.
                Timber.e("Invalid device address: ${device.address}")
            }
        }
    }

    /**
     * Closes and untracks the handle first. removeConnectedDevice then finds no handle for the
     * address, so the handle is not closed a second time.
     */
    private fun disconnectDevice(device: BluetoothDevice) {
        // Disconnect the device if it exists
        mBluetoothGatts.getAndUpdate { gatts ->
            gatts.find { it.device.address == device.address }?.let { existingGatt ->
                Timber.d("Closing existing GATT for device: ${device.name} (address: ${device.address})")
                existingGatt.disconnect()
                existingGatt.close()
                gatts - existingGatt
            } ?: { Timber.d("No existing GATT for device: ${device.name} (address: ${device.address})"); gatts }.invoke()
        }
        // Remove the device from the list of connected devices
        Timber.d("Removing connect device: ${device.name}")
        removeConnectedDevice(device.address)
    }

    /**
     * Replacing by address keeps one handle per device, and the new handle is moved to the end of
     * the list.
     */
    private fun upsertGatt(gatt: BluetoothGatt) {
        mBluetoothGatts.update { gatts ->
            gatts.find { it.device.address == gatt.device.address }?.let { existingGatt ->
                (gatts - existingGatt) + gatt
            } ?: gatts + gatt
        }
    }

    /**
     * Same replace-by-address rule as upsertGatt, so connecting and connected updates for one
     * device share a single entry.
     */
    private fun upsertConnectedDevice(device: BluetoothDevice) {
        mConnectedDevices.update { devices ->
            devices.find { it.address == device.address }?.let { existingDevice ->
                (devices - existingDevice) + device
            } ?: (devices + device)
        }
    }

    /**
     * Removing the last device sets the state to Enabled whatever it was before, including
     * Searching.
     */
    private fun removeConnectedDevice(address: String) {
        mConnectedDevices.update { devices ->
            val remaining = devices.find { it.address == address }?.let { existingDevice ->
                Timber.d("Removing existing device")
                devices - existingDevice
            } ?: { Timber.d("No existing device"); devices }.invoke()
            if (remaining.isEmpty()) {
                Timber.d("No other connected devices - updating Bluetooth state to enabled")
                mBluetoothServiceState.update { BluetoothState.Enabled }
            }
            remaining
        }.also {
            // Closes and untracks any handle for the address. It runs after the device list is
            // updated, and its result is not used.
            mBluetoothGatts.update { gatts ->
                gatts.find { it.device.address == address }?.let { existingGatt ->
                    Timber.d("Closing existing GATT for device: ${existingGatt.device.name} (address: ${existingGatt.device.address})")
                    existingGatt.disconnect()
                    existingGatt.close()
                    gatts - existingGatt
                } ?: gatts
            }
        }
        Timber.d("Resetting live device data")
        // liveData is shared by all devices, so it is cleared on every removal, even while other
        // devices remain connected.
        handleLiveDataRead(ByteArray(0))
    }

    private fun handleLiveDataRead(value: ByteArray) {
        mLiveData.update { value }
    }
}
