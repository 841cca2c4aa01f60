package com.quavalia.integration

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

/** coreIntegrationModule's bindings and the MDM provisioning config they hand on. */
@RunWith(RobolectricTestRunner::class)
class CoreIntegrationModuleTest {

    private fun koin() = startKoin {
        androidContext(ApplicationProvider.getApplicationContext())
        modules(coreIntegrationModule)
    }.koin

    @After
    fun tearDown() {
        HeadwindMDM.standInAgent = null
        stopKoin()
    }

    @Test
    fun moduleResolvesAndAnUnmanagedDeviceHasNoProvisioning() {
        val koin = koin()
        koin.get<BluetoothService>()
        koin.get<StorageManagementService>()
        val mdm = koin.get<MDMProviderAdapter>()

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
        assertEquals(DeviceProvisioningConfigV2("https://backend.example", "access", ""), mdm.getProvisioningConfig())
    }

    @Test
    fun jsonDeviceConfigGivesV1AndAnUnreadableOneGivesNone() {
        HeadwindMDM.standInAgent = mapOf(
            "device_config" to """{"configVersion":1,"accountId":"a","deviceId":"d","userId":"u","username":"n","password":"p","extra":0}""",
        )
        val mdm = koin().get<MDMProviderAdapter>()
        mdm.initialize()
        assertEquals(DeviceProvisioningConfigV1(1, "a", "d", "n", "p", "u"), mdm.getProvisioningConfig())

        HeadwindMDM.standInAgent = mapOf("device_config" to """{"configVersion":1}""")
        assertNull(mdm.getProvisioningConfig())
        assertFalse(mdm.isManagedDevice())
    }
}
