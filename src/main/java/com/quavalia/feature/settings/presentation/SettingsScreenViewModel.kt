/*
 * Backs the settings screen with one Compose state object that changes from three sources.
 * Coroutines started in init load the device type and keep collecting all settings. Actions write
 * synchronously to the toggle store and shared preferences. Other coroutines delete or zip
 * biometric debug files on the IO dispatcher. Typed setting actions become Setting records
 * upserted through the repository, and they reach state only when the settings flow emits again.
 * Sharing sweeps the debug directory by the plan from planFaceDebugDirectory, zips the remaining
 * .bcdb files and holds the archive path in state until ClearPendingDebugShare resets it.
 */
package com.quavalia.feature.settings.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.face.debug.FaceDebugStoredFile
import com.quavalia.core.domain.face.debug.planFaceDebugDirectory
import com.quavalia.core.domain.settings.DeviceToggleStore
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.toSettingValue
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsScreenViewModel(
    private val sessionStorage: SessionStorage,
    private val settingRepository: SettingRepository,
    private val deviceToggleStore: DeviceToggleStore,
    private val flashSessionState: FlashSessionState,
    isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase
): ViewModel() {

    /**
     * Read once at construction and used for both the offered authentication methods and the state
     * flag, so this instance won't see a later change.
     */
    private val biometricsEnabled = isBiometricsEnabledUseCase.invoke()

    /**
     * Starts with Managed and an empty settings map until the coroutines from init deliver real
     * values; the flash and liveness toggles are read synchronously. Without biometrics only Nfc
     * is offered, with them Nfc, Face and NfcOrFace.
     */
    var state by mutableStateOf(
        SettingsScreenState(
            deviceType = DeviceType.Managed,
            settings = mutableMapOf(),
            availableAuthenticationMethods =
                if (biometricsEnabled) listOf(
                    EmployeeAuthenticationMethod.Nfc,
                    EmployeeAuthenticationMethod.Face,
                    EmployeeAuthenticationMethod.NfcOrFace
                )
                else
                    listOf(
                        EmployeeAuthenticationMethod.Nfc
                    ),
            biometricsEnabled = biometricsEnabled,
            flashEnabled = deviceToggleStore.flashEnabled,
            livenessEnabled = deviceToggleStore.livenessEnabled
        )
    )
        private set

    /**
     * The write runs on IO and does not touch state; the new value shows up in state.settings only
     * through the flow collected in monitorAllSettings.
     */
    private fun updateSetting(setting: Setting) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                settingRepository.upsertSetting(setting)
            }
        }
    }

    /**
     * Both calls launch coroutines, so the constructor returns with the initial state and updates
     * land later.
     */
    init {
        determineDeviceType()
        monitorAllSettings()
    }

    private fun determineDeviceType() {
        viewModelScope.launch {
            val deviceType = withContext(Dispatchers.IO) {
                sessionStorage.getDeviceType()
            }
            // A null device type leaves the Managed default in place.
            deviceType?.let {
                state = state.copy(
                    deviceType = it
                )
            }
        }
    }

    private fun monitorAllSettings() {
        viewModelScope.launch {
            // Collects for the life of viewModelScope; each emission replaces the whole map keyed
            // by id, and with associateBy the last setting with a duplicate id wins.
            settingRepository.getAllSettingsAsFlow().collect {
                val settings = it.associateBy { setting ->
                    setting.id
                }
                state = state.copy(
                    settings = settings
                )
            }
        }
    }

    fun onAction(action: SettingsScreenAction) {
        when (action) {
            is SettingsScreenAction.SetBooleanSettingValue -> {
                val setting = Setting(
                    id = action.id,
                    value = action.value.toSettingValue(),
                    type = SettingType.Boolean
                )
                updateSetting(setting)
            }
            is SettingsScreenAction.SetFlashEnabled -> {
                // Flash is written to the persistent store and to flashSessionState, then mirrored
                // into state so the UI changes at once instead of waiting on a flow.
                deviceToggleStore.flashEnabled = action.value

                flashSessionState.set(action.value)
                state = state.copy(flashEnabled = action.value)
            }

            is SettingsScreenAction.SetLivenessEnabled -> {
                // Liveness is persisted and mirrored into state but, unlike flash, not pushed to
                // any session state.
                deviceToggleStore.livenessEnabled = action.value
                state = state.copy(livenessEnabled = action.value)
            }

            is SettingsScreenAction.SetIntegerListSetting -> {
                val setting = Setting(
                    id = action.id,
                    value = action.value.toSettingValue(),
                    type = SettingType.IntegerList
                )
                updateSetting(setting)
            }
            is SettingsScreenAction.SetIntegerSettingValue -> {
                val setting = Setting(
                    id = action.id,
                    value = action.value.toSettingValue(),
                    type = SettingType.Integer
                )
                updateSetting(setting)
            }
            is SettingsScreenAction.SetStringSettingValue -> {
                val setting = Setting(
                    id = action.id,
                    value = action.value.toSettingValue(),
                    type = SettingType.String
                )
                updateSetting(setting)
            }
            is SettingsScreenAction.SetDoubleSettingValue -> {
                val setting = Setting(
                    id = action.id,
                    value = action.value.toSettingValue(),
                    type = SettingType.Double
                )
                updateSetting(setting)
            }
            is SettingsScreenAction.ReadDebugLoggingSetting -> {
                // Both flags read false when their keys are absent from the preferences file.
                val prefs = debugPreferences(action.context)
                state = state.copy(
                    enableDebugLogging = prefs.getBoolean("enable_logging", false),
                    createBiometricDebugFiles = prefs.getBoolean("create_biometric_debug_files", false),
                )
            }
            is SettingsScreenAction.SetDebugLogging -> {
                // With commit = true the write is synchronous on the calling thread, so the value
                // is stored before state changes.
                debugPreferences(action.context).edit(commit = true) {
                    putBoolean("enable_logging", action.value)
                }
                state = state.copy(enableDebugLogging = action.value)
            }
            is SettingsScreenAction.SetBiometricDebugFiles -> {
                debugPreferences(action.context).edit(commit = true) {
                    putBoolean("create_biometric_debug_files", action.value)
                }
                state = state.copy(createBiometricDebugFiles = action.value)
            }
            is SettingsScreenAction.DeleteBiometricDebugFiles -> {
                viewModelScope.launch {
                    withContext(Dispatchers.IO) {
                        // Only regular files are removed and subdirectories stay; if the directory
                        // is missing, listFiles gives null and nothing happens, yet the Deleted
                        // notice is still set.
                        debugDirectory(action.context).listFiles()?.forEach { file ->
                            if (file.isFile) file.delete()
                        }
                    }
                    state = state.copy(debugNotice = DebugNotice.Deleted)
                }
            }
            is SettingsScreenAction.ShareBiometricDebugFiles -> {
                viewModelScope.launch {
                    val zipPath = withContext(Dispatchers.IO) {
                        zipDebugFiles(action.context)
                    }
                    // A null path means no directory or no .bcdb files after the sweep; otherwise
                    // the path stays in state until ClearPendingDebugShare.
                    state = if (zipPath == null) {
                        state.copy(debugNotice = DebugNotice.NoFiles)
                    } else {
                        state.copy(pendingDebugSharePath = zipPath)
                    }
                }
            }
            // Resetting these one-shot fields to null lets the next notice or share path be set
            // afresh.
            SettingsScreenAction.ClearDebugNotice -> {
                state = state.copy(debugNotice = null)
            }
            SettingsScreenAction.ClearPendingDebugShare -> {
                state = state.copy(pendingDebugSharePath = null)
            }
        }
    }

    // App-private prefs (MODE_PRIVATE).
    private fun debugPreferences(context: android.content.Context) =
        context.getSharedPreferences("com.quavalia.remoteclocking", android.content.Context.MODE_PRIVATE)

    /**
     * Lives under the app's cache directory, next to nothing else the view model writes.
     */
    private fun debugDirectory(context: android.content.Context) =
        File(context.cacheDir, "biometric-clock-debug")

    /**
     * Zips every biometric-debug file into a single archive in the debug directory and
     * returns its path, or null when there is nothing to export.
     */
    private fun zipDebugFiles(context: android.content.Context): String? {
        val dir = debugDirectory(context)
        // A missing directory means nothing to export, so no zip is created.
        if (!dir.isDirectory) return null
        // Sweep first so only the files the planner keeps are zipped.
        sweepDebugDirectory(dir)
        // The suffix filter keeps an earlier share.zip out of the new archive.
        val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".bcdb") } ?: emptyList()
        if (files.isEmpty()) return null

        // Any previous share.zip in the same directory is overwritten.
        val zipFile = File(dir, "share.zip")
        // use closes the stream even when copying throws; each entry takes the file's bare name,
        // so the archive is flat.
        java.util.zip.ZipOutputStream(zipFile.outputStream()).use { zip ->
            files.forEach { file ->
                zip.putNextEntry(java.util.zip.ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return zipFile.absolutePath
    }

    /**
     * Applies the renames and deletions planned by planFaceDebugDirectory to the debug directory.
     */
    private fun sweepDebugDirectory(dir: File) {
        val files = dir.listFiles()?.map {
            // Snapshot of name, size and last-modified time; the planner decides from this
            // snapshot and the current time alone.
            FaceDebugStoredFile(it.name, it.length(), it.lastModified())
        } ?: emptyList()
        val plan = planFaceDebugDirectory(files, System.currentTimeMillis())
        // Example: with a.tmp renamed to b.bcdb and b.bcdb in deleteNames, a.tmp is deleted here
        // and the second loop deletes b.bcdb. A rename whose target is not in deleteNames keeps
        // the file under its new name.
        plan.renames.forEach { (from, to) ->
            val source = File(dir, from)
            // When the target is planned for deletion, delete the source instead of renaming it.
            if (to in plan.deleteNames) source.delete() else source.renameTo(File(dir, to))
        }
        // Names found in plan.renames are skipped because the first loop already renamed or
        // deleted that source.
        plan.deleteNames.forEach { name ->
            if (name !in plan.renames) File(dir, name).delete()
        }
    }
}
