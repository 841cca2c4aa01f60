package com.quavalia.feature.about.presentation

import android.content.Context
import com.quavalia.core.data.auth.EncryptedSessionStorage
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.remoteclocking.AppScreen
import com.quavalia.remoteclocking.usecases.GetCopyrightInformationUseCaseImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The about screen's state comes from the stored session (here over plain preferences). */
@RunWith(RobolectricTestRunner::class)
class AboutScreenViewModelTest {

    @Test
    fun `about shows the stored device description, account and device type`() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE)
        val session = EncryptedSessionStorage(prefs)
        runBlocking {
            // The values are written before the view model exists, so they reach its state only by
            // being read back from storage.
            session.setConfiguration(DeviceConfiguration("Packhouse gate 2", true, false, "", employeeIds = emptyList()))
            session.setAccountName("Orchard Co")
            session.setDeviceType(DeviceType.Standalone)
        }

        val vm = AboutScreenViewModel(GetCopyrightInformationUseCaseImpl(), session)
        // Each field is awaited on its own, because the view model fills its state asynchronously
        // and the fields need not arrive together.
        assertTrue(AppScreen.runUntil(5_000) { vm.state.deviceDescription == "Packhouse gate 2" })
        assertTrue(AppScreen.runUntil(5_000) { vm.state.deviceType == DeviceType.Standalone })
        assertTrue(AppScreen.runUntil(5_000) { vm.state.accountName == "Orchard Co" })
        assertTrue(vm.state.copyrightText.isNotEmpty())
    }
}
