/*
 * Drives WeighingServiceImpl with a fake scale whose liveData the test sets to raw scale lines,
 * and reads each resulting state from the service's weighingState channel. The service reads its
 * settings from the real local settings store. Koin is started inside the test and torn down in
 * stop(), together with the cached database singleton. Each line is answered by one state before
 * the next line is written, so every reading is matched with its own state.
 */
package com.quavalia.core.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.weighing.WeighingServiceState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

/** WeighingServiceImpl fed scale lines, with the stored weighing settings. */
@RunWith(RobolectricTestRunner::class)
class WeighingServiceImplTest {
    /**
     * Every flow is a MutableStateFlow. The scale is always reported as Connected, and the scan
     * and connect calls do nothing, so only the readings set on liveData drive the service.
     */
    private val scale = object : BluetoothService {
        override val availableDevices = MutableStateFlow(emptyList<BluetoothDevice>())
        override val connectedDevices = MutableStateFlow(emptyList<BluetoothDevice>())
        // Starts empty; each test line replaces it.
        override val liveData = MutableStateFlow(ByteArray(0))
        override val serviceState = MutableStateFlow<BluetoothState>(BluetoothState.Connected)
        override fun startScanning() = Unit
        override fun stopScanning() = Unit
        override suspend fun autoConnectToAddress(address: String) = Unit
        override suspend fun toggleDeviceConnection(device: BluetoothDevice) = Unit
    }

    @After
    fun stop() {
        stopKoin()
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `a weight is ready only when the same net repeats over a full stable buffer, and never once cancelled`() = runBlocking {
        startKoin { androidContext(ApplicationProvider.getApplicationContext<Application>()); modules(coreDatabaseModule) }
        val service = WeighingServiceImpl(scale, SettingsRepositoryImpl(get(LocalSettingDataSource::class.java)))
        // Fails the test after 5 s instead of hanging when no state arrives.
        suspend fun next() = withTimeout(5_000) { service.weighingState.receive() }
        // The service's collectors (stored settings, scale lines) start on their own threads; let them
        // run first: the scale's collector hands on the line it finds, which only weighing answers.
        delay(3_000)
        service.startWeighing()
        // The first state comes when weighing starts, before any line is fed.
        assertTrue(next() is WeighingServiceState.WeightNotReady)

        // A zero line arms the attempt; the zero it leaves in the buffer needs a full second round
        // of equal readings, and the change to 4.6 needs one repeat before it is ready.
        val lines = listOf("  Z S  0.000kg") + List(7) { "    S  4.200kg" } + List(2) { "    S  4.600kg" }
        // Ten lines give ten states, and only the tenth may be WeightReady.
        val states = lines.map { line ->
            scale.liveData.value = line.toByteArray()
            next()
        }

        // States arrive in the order they were produced.
        assertTrue(states.dropLast(1).none { it is WeighingServiceState.WeightReady })
        val ready = states.last() as WeighingServiceState.WeightReady
        // Compared with a 1e-9 tolerance because the weight is a Double.
        assertEquals(4.6, ready.state.cappedNetWeight, 1e-9)

        // An attempt cancelled after the next zero stays not ready, whatever the scale reads.
        scale.liveData.value = lines.first().toByteArray()
        next()
        // Cancelled only after the zero line's state has been received.
        service.cancelWeighingAttempt()
        // The remaining nine lines are the same readings that produced a ready weight above.
        val cancelled = lines.drop(1).map { line ->
            scale.liveData.value = line.toByteArray()
            next()
        }
        assertTrue(cancelled.none { it is WeighingServiceState.WeightReady })
    }
}
