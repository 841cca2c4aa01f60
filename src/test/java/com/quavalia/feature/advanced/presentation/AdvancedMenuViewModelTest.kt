/*
 * Builds the advanced menu view model over the real settings table. Each test seeds settings
 * through Koin's database module, constructs the view model by hand, and waits on the main looper
 * for its state or its next event.
 */
package com.quavalia.feature.advanced.presentation

import com.quavalia.core.data.SettingsRepositoryImpl
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.database.di.coreDatabaseModule
import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.remoteclocking.AppScreen
import com.quavalia.remoteclocking.usecases.GetDeviceInfoUseCaseImpl
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The advanced menu over the real settings table: which sub-menus show, and the supervisor PIN gate. */
@RunWith(RobolectricTestRunner::class)
class AdvancedMenuViewModelTest {

    @After
    fun closeDatabase() {
        // Stops Koin and drops the cached database, so the next test starts from an empty table.
        stopKoin()
        RemoteClockingDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let {
            (it.get(null) as RemoteClockingDatabase?)?.close()
            it.set(null, null)
        }
    }

    private fun viewModel(vararg settings: Setting): AdvancedMenuViewModel {
        // Koin holds only the database module; the repository and the device info use case are
        // built directly.
        startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(coreDatabaseModule) }
        val local = get<LocalSettingDataSource>(LocalSettingDataSource::class.java)
        // Settings are written before the view model exists, so it must read them when it loads.
        runBlocking { settings.forEach { local.upsertSetting(it) } }
        return AdvancedMenuViewModel(SettingsRepositoryImpl(local), GetDeviceInfoUseCaseImpl())
    }

    @Test
    fun `weighing setting and development build show the optional sub-menus`() {
        val vm = viewModel(Setting(SettingId.WeighingEnabled, "true", SettingType.Boolean))
        assertTrue(AppScreen.runUntil(5_000) { vm.state.isWeighingOptionsAvailable })
        // The Bluetooth and development options show even though no setting of their own was
        // seeded.
        assertTrue(vm.state.isBluetoothOptionsAvailable)
        assertTrue(vm.state.isDevelopmentOptionsAvailable)
    }

    @Test
    fun `the menu opens behind the supervisor PIN and a wrong PIN is refused`() {
        val vm = viewModel(Setting(SettingId.SupervisorPin, "1234", SettingType.String))
        assertTrue(AppScreen.runUntil(5_000) { vm.state.menuPin == "1234" })

        vm.onAction(AdvancedMenuAction.OpenAdvancedMenu)
        assertTrue(AppScreen.runUntil(5_000) { vm.state.isPinPromptOpen })

        // A wrong PIN emits OnPinEntryIncorrect and closes the prompt rather than leaving it open
        // for a retry.
        assertEquals(AdvancedMenuEvent.OnPinEntryIncorrect, nextEvent(vm) { vm.onAction(AdvancedMenuAction.AttemptUnlock("0000")) })
        assertFalse(vm.state.isPinPromptOpen)
        assertEquals(AdvancedMenuEvent.OnNavigateToAdvancedSettings, nextEvent(vm) { vm.onAction(AdvancedMenuAction.AttemptUnlock("1234")) })
    }

    /**
     * Subscribes on the unconfined dispatcher so that collection has begun before action runs,
     * then drives the main looper until the first event arrives.
     */
    private fun nextEvent(vm: AdvancedMenuViewModel, action: () -> Unit): AdvancedMenuEvent = runBlocking {
        val event = async(kotlinx.coroutines.Dispatchers.Unconfined) { vm.events.first() }
        action()
        AppScreen.runUntil(5_000) { event.isCompleted }
        event.await()
    }
}
