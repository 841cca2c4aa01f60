/*
 * Runs a Bluetooth scale through Robolectric's shadows and the app's Koin modules. The settings
 * view model scans, lists an injected advertisement, connects over a shadow GATT and stores the
 * picked device. The readings view model then shows weights parsed from notified lines. A second
 * test turns the adapter off and waits for the disabled state. Each test starts Koin fresh, with
 * two repository bindings added by hand, and drops the cached database afterwards.
 */
package com.quavalia.feature.bluetooth

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.data.WeighingServiceImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.feature.bluetooth.presentation.BluetoothSettingsScreenAction
import com.quavalia.feature.bluetooth.presentation.BluetoothSettingsScreenViewModel
import com.quavalia.feature.bluetooth.presentation.di.bluetoothSettingsFeaturePresentationModule
import com.quavalia.integration.AndroidBluetoothService
import com.quavalia.integration.di.coreIntegrationModule
import com.quavalia.weight_readings.presentation.WeightReadingsScreenAction
import com.quavalia.weight_readings.presentation.WeightReadingsScreenViewModel
import com.quavalia.weight_readings.presentation.di.weightReadingsFeaturePresentationModule
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A scale (Robolectric's Bluetooth shadows) found, picked and read through the app's Koin modules. */
@RunWith(RobolectricTestRunner::class)
class BluetoothScaleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The adapter whose shadow the tests enable, disable and feed scan results through.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    @Before
    fun start() {
        // Scanning and connecting need these runtime permissions, and the adapter must report
        // itself enabled before the view models start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        startKoin {
            androidContext(app)
            modules(
                coreDatabaseModule, coreIntegrationModule,
                bluetoothSettingsFeaturePresentationModule, weightReadingsFeaturePresentationModule,
                // The bindings coreDataModule gives these services.
                module {
                    singleOf(::SettingsRepositoryImpl) bind SettingRepository::class
                    singleOf(::WeighingServiceImpl) bind WeighingService::class
                },
            )
        }
    }

    @After
    fun stop() {
        stopKoin()
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    /**
     * Polls the condition, then advances the main looper by 100 ms and sleeps 20 ms of real time
     * so background work can progress, failing after 10 s.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun scannedScaleIsPickedAndItsReadingsShow() {
        val settings = get<BluetoothSettingsScreenViewModel>(BluetoothSettingsScreenViewModel::class.java)
        settings.onAction(BluetoothSettingsScreenAction.StartScanning)
        // Waiting for Searching gives the scan time to start before results are injected.
        awaitUntil { settings.state.bluetoothConnectionState == BluetoothState.Searching }

        val scale = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(scale).setName("Scale")
        // A result with no scan record, a signal strength of -50 and a timestamp of 0; the listed
        // name comes from the shadow device.
        val advertisement = ScanResult(scale, null, -50, 0L)
        // Delivers the result to every scan callback the app has registered with the shadow
        // scanner.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, advertisement) }
        awaitUntil { settings.state.availableDevices.isNotEmpty() }
        val found = settings.state.availableDevices.single()
        assertEquals("Scale", found.name)

        // The scale offers one readable, notifying characteristic.
        val characteristic = BluetoothGattCharacteristic(
            UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        ).apply {
            // The client characteristic configuration descriptor lets the app switch on
            // notifications for the characteristic.
            addDescriptor(
                BluetoothGattDescriptor(
                    UUID.fromString(AndroidBluetoothService.CLIENT_CHARACTERISTIC_CONFIGURATION_UUID),
                    BluetoothGattDescriptor.PERMISSION_WRITE,
                )
            )
        }
        // The service and characteristic ids are random, so nothing here relies on a particular
        // id.
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            .apply { addCharacteristic(characteristic) }
        settings.onAction(BluetoothSettingsScreenAction.ToggleDeviceConnection(found))
        // Toggling connects by opening a GATT on the device, so the test waits for it before
        // configuring the shadow.
        awaitUntil { shadowOf(scale).bluetoothGatts.isNotEmpty() }
        val gatt = shadowOf(scale).bluetoothGatts.single()
        // The service is added before the connection change, so discovery after connecting can
        // find it.
        shadowOf(gatt).addDiscoverableService(service)
        // Status 0 is GATT success.
        shadowOf(scale).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
        awaitUntil { settings.state.connectedDevices.any { it.isConnected } }
        // The picked scale is remembered for auto-reconnect.
        val repository = get<SettingRepository>(SettingRepository::class.java)
        // Polled until the picked device's address is stored as the default setting.
        awaitUntil { runBlocking { repository.getSetting(SettingId.WeighingDefaultDevice).value } == "00:11:22:33:44:55" }

        val readings = get<WeightReadingsScreenViewModel>(WeightReadingsScreenViewModel::class.java)
        // Entering the screen starts the readings view model listening for weights.
        readings.onAction(WeightReadingsScreenAction.LifecycleEnter)
        // A scale sends its line over and over; the view model and the weighing settings catch up.
        // The default settings impose a 10 kg limit on the net weight.
        awaitUntil {
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, "A   S  12.50kg".toByteArray())
            readings.state.grossWeight == 12.5 && readings.state.netWeight == 10.0
        }
    }

    @Test
    fun bluetoothOffShowsTheDisabledState() {
        val settings = get<BluetoothSettingsScreenViewModel>(BluetoothSettingsScreenViewModel::class.java)
        // The adapter was enabled in start, so the first state is Enabled.
        awaitUntil { settings.state.bluetoothConnectionState == BluetoothState.Enabled }

        shadowOf(adapter).setEnabled(false)
        // The view model learns of the switch from this ACTION_STATE_CHANGED broadcast carrying
        // STATE_OFF.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        awaitUntil { settings.state.bluetoothConnectionState == BluetoothState.Disabled }
    }
}
