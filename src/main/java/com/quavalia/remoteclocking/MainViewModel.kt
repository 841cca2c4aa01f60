package com.quavalia.remoteclocking

import android.app.Activity
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.data.clocking.nfc.NfcAuthenticator
import com.quavalia.core.database.DatabaseRepository
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.usecases.CheckRequiredPermissionsUseCase
import com.quavalia.core.domain.usecases.IsDeviceActivatedUseCase
import com.quavalia.feature.sync.domain.ActiveSyncService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterIsInstance
import timber.log.Timber

/**
 * Drives app startup, exposes the single MainState that routing reads, and forwards activity
 * lifecycle events to the event bus and NFC reader.
 */
class MainViewModel(
    private val databaseRepository: DatabaseRepository,
    private val sessionStorage: SessionStorage,
    private val checkPermissionsUseCase: CheckRequiredPermissionsUseCase,
    private val isDeviceActivatedUseCase: IsDeviceActivatedUseCase,
    private val activeSyncService: ActiveSyncService,
    private val networkMonitorService: NetworkMonitorService,
    private val storageManagementService: StorageManagementService,
    internal val settingRepository: SettingRepository,
    private val bluetoothService: BluetoothService,
    private val mdmProviderAdapter: MDMProviderAdapter,
    private val eventBus: EventBus,
    private val nfcAuthenticator: NfcAuthenticator
) : ViewModel()  {

    //region  ///// S T A T E

    private val stateHolder = mutableStateOf(MainState(isBusyWithStartup = true))

    var state: MainState
        get() = stateHolder.value
        /**
         * Writes go through the Compose state holder so observers see every change; only this
         * module may replace the state.
         */
        internal set(value) { stateHolder.value = value }

    //endregion


    //region ///// I N I T I A L I Z A T I O N

    init {
        // Database and permissions
        viewModelScope.launch {
            performStartup()
        }
        viewModelScope.launch {
            // Runs in its own coroutine, so lockout events update the state even while startup is
            // still in progress.
            eventBus.events.filterIsInstance<AppEvent.DeviceLockedOut>().collect { event ->
                state = state.copy(
                    isLocked = true,
                    lockoutReason = event.reason
                )
            }
        }
    }

    /**
     * Order matters: the database must be ready before session data, services and syncing are
     * touched.
     */
    private suspend fun performStartup() {
        val dbInitResult = databaseRepository.initializeDatabase()
        if (dbInitResult.isFailure) {
            // Throwing here ends startup, so isBusyWithStartup stays true and getNavigationConfig
            // keeps returning null.
            throw dbInitResult.exceptionOrNull() ?: Exception("Failed to initialize database")
        }

        // Check permissions
        // RUN PERMISSION CHECK ON MAIN THREAD ---
        val hasPermissions = withContext(Dispatchers.Main) {
            checkPermissionsUseCase.execute()
        }

        // Read session data, can be on IO
        val deviceType = withContext(Dispatchers.IO) {
            sessionStorage.getDeviceType()
        }
        val isActivated = withContext(Dispatchers.IO) {
            isDeviceActivatedUseCase.execute()
        }

        // Update state with initial data.
        // This is on the Main thread, which is correct.
        state = state.copy(
            isActivated = isActivated,
            hasPermissions = hasPermissions,
            deviceType = deviceType ?: state.deviceType
        )

        storageManagementService.initialize()

        networkMonitorService.initialize()

        // A false result is only logged; startup continues without the MDM provider.
        if (mdmProviderAdapter.initialize() == false) {
            Timber.d("MDM Provider connect returned false")
        }

        // Initialize services related to syncs
        activeSyncService.initialize()
        activeSyncService.performDatabaseCleanup()

        networkMonitorService.recheckState()

        // All services are running, so start syncing and reconnecting,
        // that is, if the device is properly activated.
        state = state.copy(
            isBusyWithStartup = false
        )
        // Reads the state written above, so syncing and Bluetooth reconnect happen only on an
        // activated device.
        if (state.isActivated)
        {
            activeSyncService.triggerManualSync()
            reconnectDefaultBluetoothDevice()
        }
    }

    /**
     * Start-up reads the activation once; a deprovision clears it while the app runs. Called as the
     * app navigates: once the activation is gone, the state (and so the NavigationConfig) describes
     * a new device, and MainActivity starts navigation over on the new-device path. An activation
     * made while the app runs is left out: the activation screen routes on by itself.
     */
    fun recheckActivation() {
        viewModelScope.launch {
            if (!state.isActivated || withContext(Dispatchers.IO) { isDeviceActivatedUseCase.execute() })
                return@launch
            val deviceType = withContext(Dispatchers.IO) { sessionStorage.getDeviceType() }
            state = state.copy(isActivated = false, deviceType = deviceType ?: state.deviceType)
        }
    }

    //endregion



    //region ///// R O U T I N G

    fun getNavigationConfig(): NavigationConfig? {

        // if in startup mode, no nav config, Main routes configure themselves  !
        if (state.isBusyWithStartup)
            // Null means the caller must not route yet.
            return null;

        val startRoute: DeviceType?
        val isActivated: Boolean

        startRoute = state.deviceType;

        isActivated = state.isActivated;

        // Show permission setup if they don't have the required permissions
        val needsPermissionSetup = !state.hasPermissions

        return NavigationConfig(startRoute, needsPermissionSetup, isActivated)
    }

    //endregion



    //region /////  D E V I C E S

    fun reconnectDefaultBluetoothDevice()
    {
        viewModelScope.launch {
            val address = withContext(Dispatchers.IO) {
                settingRepository.getSetting(SettingId.WeighingDefaultDevice).valueAsString
            }

            // A null or blank setting means no default device was chosen, so there is nothing to
            // reconnect.
            if (address.isNullOrBlank() == true)
                return@launch

            // Connection failures are logged and swallowed so they do not escape the launched
            // coroutine.
            try {
                bluetoothService.autoConnectToAddress(address)
            }
            catch (ex: Exception) {
                Timber.e("Failed to reconnect to default device. " + ex.message)
            }
        }
    }

    //endregion



    //region  ///// A C T I V I T Y   L I F E C Y C L E
    fun onLifecycleEventPause(activity: Activity) {
        viewModelScope.launch {
            eventBus.post(AppEvent.ActivityLifecycleEventPause(activity))
            // The pause event is posted before NFC reader mode is turned off.
            nfcAuthenticator.disableReaderMode(activity)
        }
    }

    fun onLifecycleEventResume(activity: Activity) {
        viewModelScope.launch {
            // Any time the app becomes visible, check the actual state of the network.
            networkMonitorService.recheckState()

            // post this for other decoupled listeners to pick up
            eventBus.post(AppEvent.ActivityLifecycleEventResume(activity))
            nfcAuthenticator.enableReaderMode(activity)
        }
    }

    fun onLifecycleEventCreated(activity: Activity)
    {
        // post this for other to pick up which are decoupled
        viewModelScope.launch {
            // Posts the same Resume event as onLifecycleEventResume, so listeners handle creation
            // as a resume.
            eventBus.post(AppEvent.ActivityLifecycleEventResume(activity))
            networkMonitorService.recheckState()
        }
    }

    //endregion
}
