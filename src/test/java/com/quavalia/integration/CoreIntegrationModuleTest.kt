/*
 * Starts Koin with only coreIntegrationModule and checks what its bindings do on a Robolectric
 * device. MDM behaviour follows the map in HeadwindMDM.standInAgent: each test sets it before
 * resolving the adapter, and tearDown clears it and stops Koin, so no test sees another test's
 * agent or singletons. The USB test sends attach, permission and detach broadcasts. It idles the
 * main looper after each one, so the storage service has handled it before hasExternalStorage is
 * read.
 */
package com.quavalia.integration

import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.hmdm.HeadwindMDM
import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.integration.di.coreIntegrationModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** coreIntegrationModule's bindings: MDM provisioning config, USB storage permission. */
@RunWith(RobolectricTestRunner::class)
class CoreIntegrationModuleTest {

    private fun koin() = startKoin {
        androidContext(ApplicationProvider.getApplicationContext())
        modules(coreIntegrationModule)
    }.koin

    @After
    fun tearDown() {
        // With no agent map, the device reads as unmanaged, so the next test starts from that
        // state.
        HeadwindMDM.standInAgent = null
        stopKoin()
    }

    @Test
    fun moduleResolvesAndAnUnmanagedDeviceHasNoProvisioning() {
        val koin = koin()
        // Resolving these only shows that the bindings can be built; nothing else is asserted
        // about them.
        koin.get<BluetoothService>()
        koin.get<StorageManagementService>()
        val mdm = koin.get<MDMProviderAdapter>()

        // With no agent, initialize returns false and no provisioning config is found.
        assertFalse(mdm.initialize())
        assertFalse(mdm.isManagedDevice())
        assertNull(mdm.getProvisioningConfig())
    }

    @Test
    fun managedApiCredentialsWinOverTheJsonConfig() {
        HeadwindMDM.standInAgent = mapOf(
            "auth.baseUrl" to "https://backend.example",
            "auth.accessToken" to "access",
            "device_config" to """{"configVersion":1,"accountId":"a","deviceId":"d","userId":"u","username":"n","password":"p"}""",
        )
        val mdm = koin().get<MDMProviderAdapter>()

        assertTrue(mdm.initialize())
        assertTrue(mdm.connected.value)
        // When both credentials and a JSON config are present, the V2 config built from the base
        // URL and access token is returned, and the third field is empty.
        assertEquals(DeviceProvisioningConfigV2("https://backend.example", "access", ""), mdm.getProvisioningConfig())
    }

    @Test
    fun jsonDeviceConfigGivesV1AndAnUnreadableOneGivesNone() {
        HeadwindMDM.standInAgent = mapOf(
            "device_config" to """{"configVersion":1,"accountId":"a","deviceId":"d","userId":"u","username":"n","password":"p","extra":0}""",
        )
        val mdm = koin().get<MDMProviderAdapter>()
        mdm.initialize()
        // The constructor order differs from the JSON order: username and password come before
        // userId.
        assertEquals(DeviceProvisioningConfigV1(1, "a", "d", "n", "p", "u"), mdm.getProvisioningConfig())

        // Replacing the map after initialize affects the next read: a config missing its other
        // fields yields null, and the device no longer counts as managed.
        HeadwindMDM.standInAgent = mapOf("device_config" to """{"configVersion":1}""")
        assertNull(mdm.getProvisioningConfig())
        assertFalse(mdm.isManagedDevice())
    }

    @Test
    fun attachedUsbStorageCountsOnceItsPermissionIsGranted() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val storage = koin().get<StorageManagementService>()
        storage.initialize()
        // A USB device of the mass-storage class, sent as EXTRA_DEVICE in every broadcast below.
        val stick = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 1, 2, UsbConstants.USB_CLASS_MASS_STORAGE, 0, 0, "m", "p", "1",
            arrayOf<UsbConfiguration>(), "s", false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default())
        fun send(intent: Intent) {
            context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, stick))
            // Broadcasts are delivered on the main looper, so idling it runs the receivers before
            // the flow is read.
            shadowOf(Looper.getMainLooper()).idle()
        }

        send(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Attaching the device alone does not count as storage until its permission is granted.
        assertFalse(storage.hasExternalStorage.value)
        // The permission reply is addressed to the app's own package with EXTRA_PERMISSION_GRANTED
        // set to true.
        send(Intent(AndroidStorageManagementServiceImpl.PERMISSION_REQUEST_STORAGE).setPackage(context.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertTrue(storage.hasExternalStorage.value)
        send(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        assertFalse(storage.hasExternalStorage.value)
    }
}
