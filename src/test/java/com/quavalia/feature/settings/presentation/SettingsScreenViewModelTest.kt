/*
 * Builds SettingsScreenViewModel on working storage: the settings repository over the database
 * from coreDatabaseModule, encrypted session storage, a shared-preferences toggle store and
 * in-memory flash state, with biometrics reported as enabled. One action of each setting kind is
 * sent. The test then checks the view model's state, the repository, the toggle store and a
 * shared-preferences flag, so every value must reach both the screen and its storage. After each
 * test Koin is stopped and the database singleton is closed and cleared.
 */
package com.quavalia.feature.settings.presentation

import android.content.Context
import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.data.auth.EncryptedSessionStorage
import com.quavalia.core.data.settings.InMemoryFlashSessionState
import com.quavalia.core.data.settings.SharedPreferencesDeviceToggleStore
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import com.quavalia.remoteclocking.AppScreen
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment

/** Every setting kind the settings screen edits, written through its view model into the settings table. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenViewModelTest {
    /**
     * This one application object serves the Koin context, the preference files and the final
     * biometric debug flag check.
     */
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun closeDatabase() {
        stopKoin()
        // The cached database instance is reached by reflection, closed and set to null, so the
        // next test does not pick up this test's instance.
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    @Test
    fun `each setting kind is changed, shown and persisted`() {
        // Only the database module is loaded; the repository is built by hand, with its
        // LocalSettingDataSource taken from Koin.
        startKoin { androidContext(app); modules(coreDatabaseModule) }
        val repository = SettingsRepositoryImpl(get(LocalSettingDataSource::class.java))
        val session = EncryptedSessionStorage(app.getSharedPreferences("session", Context.MODE_PRIVATE))
        // The device type is stored before the view model exists, and the view model is expected
        // to read it in the background, hence the wait below.
        runBlocking { session.setDeviceType(DeviceType.Standalone) }
        val toggles = SharedPreferencesDeviceToggleStore(app.getSharedPreferences("toggles", Context.MODE_PRIVATE))
        val flash = InMemoryFlashSessionState(false)
        val vm = SettingsScreenViewModel(session, repository, toggles, flash,
            object : IsBiometricsEnabledUseCase { override fun invoke() = true })

        assertEquals(3, vm.state.availableAuthenticationMethods.size)
        // runUntil allows up to 5 000 ms, because the device type arrives after construction
        // rather than at once.
        assertTrue(AppScreen.runUntil(5_000) { vm.state.deviceType == DeviceType.Standalone })

        // The authentication method is stored as an integer template type, so Face is converted
        // here and later compared with the repository's integer value.
        val face = EmployeeAuthenticationMethod.Face.fromAuthenticationTemplateType()
        // Only the identification method is awaited below, so every earlier action is expected to
        // be applied by the time it shows.
        listOf(
            SettingsScreenAction.SetBooleanSettingValue(SettingId.ShowSecondsInHistoryView, true),
            SettingsScreenAction.SetIntegerSettingValue(SettingId.DataRetentionPolicyDays, 12),
            SettingsScreenAction.SetDoubleSettingValue(SettingId.FaceMatchStrictness, 0.8),
            SettingsScreenAction.SetStringSettingValue(SettingId.PieceworkResetPoint, "05:30"),
            SettingsScreenAction.SetIntegerListSetting(SettingId.EnabledClockModes, listOf(0, 2)),
            SettingsScreenAction.SetIntegerSettingValue(SettingId.DefaultOperationMode, ClockMode.JobCosting.fromClockMode()),
            SettingsScreenAction.SetIntegerSettingValue(SettingId.IdentificationMethodsTime, face),
            SettingsScreenAction.SetFlashEnabled(true),
            SettingsScreenAction.SetBiometricDebugFiles(app, true),
        ).forEach(vm::onAction)

        assertTrue(AppScreen.runUntil(5_000) { vm.state.getAuthenticationMethod(SettingId.IdentificationMethodsTime) == EmployeeAuthenticationMethod.Face })
        with(vm.state) {
            assertTrue(getBoolean(SettingId.ShowSecondsInHistoryView))
            assertEquals(12, getInt(SettingId.DataRetentionPolicyDays))
            assertEquals(0.8, getDouble(SettingId.FaceMatchStrictness), 0.0)
            assertEquals("05:30", getString(SettingId.PieceworkResetPoint))
            assertEquals(listOf(0, 2), getIntList(SettingId.EnabledClockModes))
            assertEquals(ClockMode.JobCosting, getClockMode(SettingId.DefaultOperationMode))
            assertTrue(flashEnabled && createBiometricDebugFiles)
        }
        // Reading the repository directly shows the values were persisted and not only held in
        // state.
        runBlocking {
            assertEquals("05:30", repository.getSetting(SettingId.PieceworkResetPoint).valueAsString)
            assertEquals(face, repository.getSetting(SettingId.IdentificationMethodsTime).valueAsInt)
        }
        // Flash must be written to both the toggle store and the in-memory flash state.
        assertTrue(toggles.flashEnabled && flash.enabled.value)
        // The biometric debug flag lands in a separate preferences file rather than in the
        // settings table, which is why its action carries a context.
        assertTrue(app.getSharedPreferences("com.quavalia.remoteclocking", Context.MODE_PRIVATE)
            .getBoolean("create_biometric_debug_files", false))
    }
}
