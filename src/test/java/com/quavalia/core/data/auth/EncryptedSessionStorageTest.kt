/*
 * Writes session values through one EncryptedSessionStorage and reads them back through a second
 * instance over the same SharedPreferences, so the values must be persisted rather than held in
 * memory. It also checks that the backend kind is stored as the enum name under KEY_BACKEND_KIND,
 * that a null device type reads back as Managed, and that clearAll removes credentials and sync
 * cursors.
 */
package com.quavalia.core.data.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedSessionStorageTest {
    /**
     * Both storage instances wrap this one preferences object, and the test also reads it
     * directly.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("activation_info", Context.MODE_PRIVATE)

    @Test
    fun `session values survive a new instance and clearAll resets them`() = runBlocking {
        // Positional arguments; every field of the configuration has to come back equal after the
        // reload.
        val configuration = DeviceConfiguration("Gate 2", true, false, "1234", true, listOf("e1"), mapOf("x" to true))
        EncryptedSessionStorage(prefs).apply {
            setCredentials(DeviceCredentials("device-1", "secret"))
            setConfiguration(configuration)
            setDeviceType(DeviceType.Standalone)
            setSyncCursor("biometric_e1", "2026-01-01T00:00:00Z")
            setBackendKind(BackendKind.DDConnect)
        }

        val reopened = EncryptedSessionStorage(prefs)
        assertEquals(DeviceCredentials("device-1", "secret"), reopened.getCredentials())
        assertEquals(configuration, reopened.getConfiguration())
        assertEquals(DeviceType.Standalone, reopened.getDeviceType())
        assertEquals("2026-01-01T00:00:00Z", reopened.getSyncCursor("biometric_e1"))
        assertEquals("", reopened.getAccountName())
        // Read straight from the preferences: the backend kind is stored as its enum name.
        assertEquals("DDConnect", prefs.getString("KEY_BACKEND_KIND", null))

        // A null device type is stored as none, which reads back as the Managed default.
        reopened.setDeviceType(null)
        assertEquals(DeviceType.Managed, reopened.getDeviceType())
        // After clearAll, values set earlier read back as null.
        reopened.clearAll()
        assertNull(reopened.getCredentials())
        assertNull(reopened.getSyncCursor("biometric_e1"))
    }
}
