/*
 * Keeps the device's local data in step with the backend, pushing pending clock records and
 * pulling configuration, lookups, employees, clocks and biometric templates. A full sync runs its
 * steps in a fixed order and stops at the first one that fails. Realtime signals instead queue the
 * kinds of data that changed; the coalescer later hands back a set of kinds, and only those are
 * synced. Both paths hold one mutex, so they never overlap. initialize must run first: it starts
 * the coalescer and subscribes to settings, event bus, realtime and MDM flows, which drive the
 * lock, offline-only and status state that triggerManualSync checks before starting.
 */
package com.quavalia.feature.sync.data

import com.quavalia.core.domain.InterruptibleCountdownTimer
import com.quavalia.core.domain.NetworkMonitorService
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.atEndOfDay
import com.quavalia.core.domain.atStartOfDay
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.device.DeviceConfigurationRepository
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.events.LockoutReason
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV1
import com.quavalia.core.domain.mdm.MDMProviderAdapter
import com.quavalia.core.domain.session.SessionInformationRepository
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase
import com.quavalia.core.domain.usecases.GetSocketUriUseCase
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import com.quavalia.core.domain.usecases.MaybeMigrateToDdUseCase
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.feature.sync.domain.RealtimeSignal
import com.quavalia.feature.sync.domain.RealtimeSyncChannel
import com.quavalia.feature.sync.domain.SynchronizationItem
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Exposes status, last-sync time and the offline-only flag as read-only shared flows backed by
 * private or internal state flows; collectors receive the latest value on subscription.
 */
class ActiveSyncServiceImpl(
    private val clockRepository: ClockRepository,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val settingRepository: SettingRepository,
    private val lookupRepository: LookupRepository,
    private val sessionStorage: SessionStorage,
    private val sessionInformationRepository: SessionInformationRepository,
    private val deviceConfigurationRepository: DeviceConfigurationRepository,
    private val getSocketUriUseCase: GetSocketUriUseCase,
    internal val networkMonitorService: NetworkMonitorService,
    private val eventBus: EventBus,
    private val getDeviceInfoUseCase: GetDeviceInfoUseCase,
    private val mdmProvider: MDMProviderAdapter,
    private val isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase,
    internal val realtimeSyncChannel: RealtimeSyncChannel,
    internal val maybeMigrateToDdUseCase: MaybeMigrateToDdUseCase,
    private val backendProvider: BackendProvider,
) : ActiveSyncService {
    /**
     * Recreated each time the PeriodicSyncInterval setting emits, and restarted before every
     * manually launched full sync, so a periodic run is counted from the most recent sync start.
     */
    private var mAutoSyncCountdownTimer: InterruptibleCountdownTimer? = null

    /**
     * Each sync step writes Synchronizing or SynchronizationError here, and the last written value
     * stays visible to collectors until another step or event replaces it.
     */
    private val mStatusFlow: MutableStateFlow<ActiveSyncStatus> = MutableStateFlow(ActiveSyncStatus.Idle)
    override val status: SharedFlow<ActiveSyncStatus> = mStatusFlow.asSharedFlow()

    /**
     * Holds the time the service was created until the LastSyncTimestamp setting emits a stored
     * value.
     */
    private val mLastSyncTimestamp: MutableStateFlow<ZonedDateTime> = MutableStateFlow(ZonedDateTime.now())
    override val lastSync: SharedFlow<ZonedDateTime> = mLastSyncTimestamp.asSharedFlow()

    internal val mIsOfflineOnly = MutableStateFlow(false)
    override val isOfflineOnly: SharedFlow<Boolean> = mIsOfflineOnly.asSharedFlow()

    // Online sync stays gated while the device is locked; it starts out locked.
    internal var mIsLocked = true

    /**
     * Every collector, coalesced sync, timer-triggered sync and inline clock upsert runs in this
     * scope on the IO dispatcher.
     */
    private val mServiceScope = CoroutineScope(Dispatchers.IO)
    /**
     * Held for the whole of performFullSync and runCoalescedRealtimeSync; triggerManualSync only
     * reads isLocked to decide that a sync is already running.
     */
    private val mSyncMutex = Mutex()
    /**
     * Realtime signals pass one SyncKind at a time to request(); the callback receives the
     * accumulated kinds as a set and runs them under the sync mutex.
     */
    private val mRealtimeSyncCoalescer = SyncRequestCoalescer<SyncKind>(
        mServiceScope,
        REALTIME_SYNC_MIN_INTERVAL_MS,
        { kinds -> runCoalescedRealtimeSync(kinds) }
    )

    private companion object {
        // Passed to the coalescer as its minimum interval, in milliseconds.
        private const val REALTIME_SYNC_MIN_INTERVAL_MS = 2_000L
        // Shown in LocalClockData status when an employee with pending clocks has no entry in the
        // id-to-number map.
        private const val UNKNOWN_EMPLOYEE_NUMBER = 0
    }

    /**
     * Returns as soon as every collector has been launched; none of them is awaited here.
     */
    override suspend fun initialize() {
        mRealtimeSyncCoalescer.start()
        settingRepository.getSettingAsFlow(SettingId.LastSyncTimestamp)
            .onEach {
                // A missing setting or null value skips the emission; the stored text is whatever
                // handleSyncSuccess wrote with ZonedDateTime.toString, which ZonedDateTime.parse
                // reads back.
                val time = ZonedDateTime.parse(it?.value ?: return@onEach)
                mLastSyncTimestamp.value = time
            }
            .launchIn(mServiceScope)

        settingRepository.getBooleanSettingAsFlow(SettingId.IsOfflineOnly)
            .onEach {
                mIsOfflineOnly.value = it
            }
            .launchIn(mServiceScope)

        // For example, an interval of 15 minutes gives 15 * 60 * 1000 = 900,000 ms; the old timer
        // is stopped first so two timers never fire for the same setting.
        settingRepository.getIntSettingAsFlow(SettingId.PeriodicSyncInterval)
            .onEach { syncIntervalMinutes ->
                // Reset the timer when the setting changes
                mAutoSyncCountdownTimer?.stop()
                mAutoSyncCountdownTimer = InterruptibleCountdownTimer(
                    syncIntervalMinutes * 60 * 1000L,  // Convert to milliseconds
                    { triggerManualSync() }
                )
                mAutoSyncCountdownTimer?.startOrReset()
            }
            .launchIn(mServiceScope)

        mServiceScope.launch {
            // collectLatest cancels handling of an earlier network event that is still suspended
            // when a newer one arrives.
            eventBus.events
                .filter { it is AppEvent.NetworkStateChanged }
                .collectLatest { onNetworkStateChanged(it as AppEvent.NetworkStateChanged) }
        }

        mServiceScope.launch {
            eventBus.events
                .filter { it is AppEvent.DeviceLockedOut }
                .collectLatest { event ->
                    DeviceLockoutAction(this@ActiveSyncServiceImpl)(event)
                    mStatusFlow.update {
                        ActiveSyncStatus.MDMError(
                            "This device is locked (${(event as AppEvent.DeviceLockedOut).reason.name}). It can only be unlocked through the settings."
                        )
                    }
                }
        }

        // `DeviceUnlocked` resets mIsLocked.
        mServiceScope.launch {
            eventBus.events
                .filter { it is AppEvent.DeviceUnlocked }
                .collectLatest {
                    // Only clears the gate and resets the status; no sync is started here.
                    mIsLocked = false
                    mStatusFlow.value = ActiveSyncStatus.Idle
                }
        }

        // Home posts UnlockSync once it is shown, activation posts OnlineActivation: both unlock
        // sync and start the realtime channel.
        mServiceScope.launch {
            UnlockSyncFlow(eventBus.events).collect { OnlineStateHandler(this@ActiveSyncServiceImpl)(it) }
        }

        mServiceScope.launch {
            OnlineActivationFlow(eventBus.events).collect { OnlineActivationHandler(this@ActiveSyncServiceImpl)(it) }
        }

        mServiceScope.launch {
            // Every realtime signal, whatever its type, goes through onRealtimeSignal.
            realtimeSyncChannel.signals.collect { onRealtimeSignal(it) }
        }

        mServiceScope.launch {
            eventBus.events
                .filter { it is AppEvent.DeviceDeactivated }
                .collectLatest {
                    // Re-locking makes triggerManualSync refuse and makes network events be
                    // ignored until a DeviceUnlocked event clears the flag.
                    mIsLocked = true
                    mStatusFlow.value = ActiveSyncStatus.MDMError(
                        "This device has been deactivated. Unlock to resume syncing."
                    )
                }
        }

        mServiceScope.launch {
            // Each MDM configuration change calls performFullSync directly, so the lock,
            // offline-only and Offline checks in triggerManualSync do not apply to it.
            mdmProvider.configChanges.collect {
                performFullSync()
            }
        }

    }

    /**
     * Does nothing on offline-only devices. Going online resets the status to Idle before
     * triggering, because triggerManualSync refuses while the status is Offline; going offline
     * sets that Offline status and so blocks manual syncs.
     */
    internal suspend fun onNetworkStateChanged(event: AppEvent.NetworkStateChanged) {
        // While the device is locked we don't react to network transitions.
        if (mIsLocked) return

        val isOfflineOnly = mIsOfflineOnly.value
        if (!isOfflineOnly) {
            if (event.isOnline) {
                // If online (not offline only), trigger a manual sync
                mStatusFlow.update { ActiveSyncStatus.Idle }
                triggerManualSync()
            } else {
                mStatusFlow.update { ActiveSyncStatus.Offline }
            }
        }
    }

    /**
     * SyncNow runs the gated full sync at once; the change signals only enqueue a kind, so a burst
     * of them can end up as one coalesced sync.
     */
    internal fun onRealtimeSignal(signal: RealtimeSignal) {
        when (signal) {
            RealtimeSignal.SyncNow -> triggerManualSync()
            RealtimeSignal.EmployeesChanged ->
                mRealtimeSyncCoalescer.request(SyncKind.Employees)
            RealtimeSignal.LookupsChanged ->
                mRealtimeSyncCoalescer.request(SyncKind.Lookups)
            RealtimeSignal.DeviceConfigChanged ->
                mRealtimeSyncCoalescer.request(SyncKind.DeviceConfig)
            is RealtimeSignal.ClocksChanged -> {
                // Either apply the clock record inline or pull the employee's clocks.
                when (val action = signal.toClockAction()) {
                    is RealtimeClockAction.ApplyInline -> {
                        // Apply the received clock record to local storage.
                        mServiceScope.launch {
                            // Runs in its own coroutine without the sync mutex, so it can overlap
                            // a running sync.
                            clockRepository.upsertClockFromServerEvent(action.record)
                        }
                    }
                    is RealtimeClockAction.Pull -> {
                        mRealtimeSyncCoalescer.request(
                            SyncKind.Clocks(employeeId = action.employeeId)
                        )
                    }
                }
            }
            RealtimeSignal.Deactivated -> {
                // Lock the device out as deactivated.
                mServiceScope.launch {
                    // The DeviceLockedOut collector in initialize picks this up, runs the lockout
                    // action and sets the MDMError status.
                    eventBus.post(
                        AppEvent.DeviceLockedOut(
                            LockoutReason.Deactivated
                        )
                    )
                }
            }
        }
    }

    /**
     * Unlike the full sync, every requested step runs even after an earlier one fails; ok only
     * decides whether the success timestamp is written. For example, {Employees, Clocks} runs
     * employees, then biometric templates, then the remote clock pull for whatever scope
     * resolveClockSyncScope returns; a null scope skips the clock pull.
     */
    private suspend fun runCoalescedRealtimeSync(kinds: Set<SyncKind>) {
        mSyncMutex.withLock {
            var ok = true
            if (kinds.contains(SyncKind.DeviceConfig)) {
                if (!syncDeviceConfiguration()) ok = false
            }
            if (kinds.contains(SyncKind.Lookups)) {
                if (!syncLookups()) ok = false
            }
            if (kinds.contains(SyncKind.Employees)) {
                if (!syncEmployees()) ok = false
                // Biometric templates are re-synced together with employees.
                if (!syncBiometricTemplates()) ok = false
            }
            val clockScope = resolveClockSyncScope(kinds)
            if (clockScope != null) {
                if (!syncRemoteRecords(clockScope)) ok = false
            }
            if (ok) handleSyncSuccess()
        }
    }

    /**
     * Always returns false so callers can use its result directly as the step outcome; the next
     * step's Synchronizing update overwrites the error status.
     */
    private fun handleSyncError(item: SynchronizationItem, error: DataError): Boolean {
        mStatusFlow.update { ActiveSyncStatus.SynchronizationError(item, error) }
        Timber.w("Failed to sync $item: $error")

        return false
    }

    /**
     * Writing the setting makes the LastSyncTimestamp collector in initialize update lastSync as
     * well.
     */
    private suspend fun handleSyncSuccess() {
        settingRepository.upsertSetting(
            Setting(
                id = SettingId.LastSyncTimestamp,
                value = ZonedDateTime.now().toString(),
                type = SettingType.String
            )
        )

        mStatusFlow.update {
            ActiveSyncStatus.Idle
        }
    }

    /**
     * A null provisioning config is raised and then caught here, so credential problems are only
     * logged and never stop the sync. Configs other than V1 leave the stored credentials
     * unchanged.
     */
    private suspend fun refreshMdmCredentials() {
        // Retrieve credentials from the managed app configuration
        try {
            val deviceConfig = mdmProvider.getProvisioningConfig() ?: throw Exception("Invalid provisioning configuration")
            if (deviceConfig is DeviceProvisioningConfigV1) {
                sessionStorage.setCredentials(
                    DeviceCredentials(
                        username = deviceConfig.username,
                        password = deviceConfig.password
                    )
                )
            }
        } catch (ex: Exception) {
            Timber.e("Failed to refresh MDM credentials: $ex")
        }
    }

    /**
     * Any failure, including a null device info hitting the !!, is swallowed, and the result is
     * true in every case, so the full sync chain always goes past telemetry.
     */
    private suspend fun sendTelemetry(): Boolean {
        try {
            Timber.d("Sending device telemetry")
            val deviceInfo = getDeviceInfoUseCase.execute()
            deviceConfigurationRepository.sendTelemetry(
                deviceInfo = deviceInfo!!
            )
        } catch (e: Throwable) {
            // ignore error
        }

        return true
    }

    /**
     * The status always ends up reflecting the last error reported, but the return value depends
     * only on the device configuration call and, on RC, on disallowNotInBatch; errors from session
     * information or tunable state alone do not fail the step.
     */
    private suspend fun syncDeviceConfiguration(): Boolean {
        mStatusFlow.update { ActiveSyncStatus.Synchronizing(SynchronizationItem.DeviceConfiguration) }

        // Session information is only retrieved from the RC backend.
        if (backendProvider.kind == BackendKind.RC) {
            Timber.d("Getting session information")
            val sessionInformation = sessionInformationRepository.syncSessionInformation()
            if (sessionInformation is Result.Error) {
                handleSyncError(SynchronizationItem.DeviceConfiguration, sessionInformation.error)
                // don't exit
            }
        }

        // Retrieve current tunable state
        Timber.d("Getting device tunable state")
        val tunableState = deviceConfigurationRepository.syncTunableState()
        if (tunableState is Result.Error) {
            handleSyncError(SynchronizationItem.DeviceConfiguration, tunableState.error)
            // don't exit
        }

        Timber.d("Retrieving device configuration")
        val deviceConfig = deviceConfigurationRepository.syncDeviceConfiguration()
        val status = when (deviceConfig) {
        is Result.Error -> {
            handleSyncError(SynchronizationItem.DeviceConfiguration, deviceConfig.error)
        }
        is Result.Success -> {
            if (backendProvider.kind != BackendKind.RC) {
                // Employees outside the configured batch are only disallowed on the RC backend.
                true
            } else {
                // Employees missing from the configured id list are disallowed locally, which
                // narrows the set that later employee and clock steps iterate.
                val intendedEmployeeIds = deviceConfig.data.employeeIds
                when (val res = employeeRepository.disallowNotInBatch(intendedEmployeeIds)) {
                    is Result.Error -> handleSyncError(SynchronizationItem.DeviceConfiguration, res.error)
                    is Result.Success -> true
                }
            }
        }
        }

        Timber.d("Finished with device sync step. Status=$status")
        return status
    }

    /**
     * Definitions are synced before entries; a failure to sync definitions is reported but only
     * the entries result decides the return value.
     */
    private suspend fun syncLookups(): Boolean {
        mStatusFlow.update { ActiveSyncStatus.Synchronizing(SynchronizationItem.DeviceConfiguration) }

        // Always synchronize both lookup definitions and entries
        Timber.d("Synchronizing lookup definitions")
        val definitionsRes = lookupRepository.syncLookupDefinitions()
        if (definitionsRes is Result.Error) {
            handleSyncError(SynchronizationItem.DeviceConfiguration, definitionsRes.error)
            // don't exit
        }

        Timber.d("Synchronizing lookup entries")
        val entriesRes = lookupRepository.syncLookups()
        val status = if (entriesRes is Result.Error) {
            handleSyncError(SynchronizationItem.DeviceConfiguration, entriesRes.error)
        } else {
            true
        }

        Timber.d("Finished synchronizing lookups. Status=$status")
        return status
    }

    private suspend fun syncEmployees(): Boolean {
        mStatusFlow.update { ActiveSyncStatus.Synchronizing(SynchronizationItem.EmployeeInformation) }

        Timber.d("Synchronizing employees")
        // Only the returned Result matters here; any data is handled inside the repository.
        val res = employeeRepository.syncAllowed()

        return if (res is Result.Error) {
            handleSyncError(SynchronizationItem.EmployeeInformation, res.error)
        } else {
            true
        }
    }

    /**
     * Pushes pending clocks one employee at a time and stops before the next employee once one
     * push fails, leaving the remaining pending records for a later sync.
     */
    private suspend fun syncLocalClockRecords(): Boolean {
        var ok = true

        val pendingEmployeeIds = clockRepository.getEmployeeIdsWithPendingClocks()
        val employeeIdToNumberMap = employeeRepository.getEmployeeIdToNumberMap()
        for (employeeId in pendingEmployeeIds) {
            if (!ok) break

            // Falls back to UNKNOWN_EMPLOYEE_NUMBER for the status label only; the sync itself
            // uses the employee id.
            val employeeNumber = employeeIdToNumberMap[employeeId] ?: UNKNOWN_EMPLOYEE_NUMBER
            mStatusFlow.update {
                ActiveSyncStatus.Synchronizing(
                    SynchronizationItem.LocalClockData(employeeNumber)
                )
            }
            Timber.d("Synchronizing local employee records for employee $employeeId")
            val res = clockRepository.syncPendingEmployeeClocks(employeeId)
            ok = if (res is Result.Error) {
                handleSyncError(SynchronizationItem.LocalClockData(employeeNumber), res.error)
            } else {
                true
            }
        }

        return ok
    }

    /**
     * Pulls records in the window from the start to the end of the current day. With the Only
     * scope the targets are the allowed ids that are also in the scope, so ids that are not
     * allowed are ignored: allowed [1, 2, 3] with Only {2, 4} syncs only employee 2. Stops at the
     * first employee whose pull fails.
     */
    private suspend fun syncRemoteRecords(
        scope: ClockSyncScope = ClockSyncScope.All
    ): Boolean {
        var ok = true

        // Remote clock records are pulled for today only.
        val startDate = ZonedDateTime.now().atStartOfDay()
        val endDate = ZonedDateTime.now().atEndOfDay()
        val employeeIdToNumberMap = employeeRepository.getEmployeeIdToNumberMap()
        // The All scope covers every allowed employee; Only narrows it to the given ids.
        val allowedEmployeeIds = employeeRepository.getAllowedIds()
        val targetEmployeeIds = when (scope) {
            is ClockSyncScope.All -> allowedEmployeeIds
            is ClockSyncScope.Only -> allowedEmployeeIds.filter { scope.employeeIds.contains(it) }
        }
        for (employeeId in targetEmployeeIds) {
            if (!ok) break

            mStatusFlow.update {
                ActiveSyncStatus.Synchronizing(
                    SynchronizationItem.RemoteClockData(employeeIdToNumberMap[employeeId]!!)
                )
            }
            Timber.d("Synchronizing remote employee records for employee $employeeId")
            val res = clockRepository.syncMissingRemoteEmployeeRecords(
                employeeId,
                startDate,
                endDate
            )
            ok = if (res is Result.Error) {
                handleSyncError(
                    SynchronizationItem.RemoteClockData(employeeIdToNumberMap[employeeId]!!),
                    res.error
                )
            } else {
                true
            }
        }

        Timber.d("Finished employee sync. Status=$ok")

        return ok
    }

    /**
     * Returns true without any work when biometrics are disabled. Unlike the clock loops, every
     * allowed employee is attempted even after a failure, and the result is false if any one
     * failed.
     */
    private suspend fun syncBiometricTemplates(): Boolean {
        // Skip template sync on builds without biometrics.
        if (!isBiometricsEnabledUseCase()) {
            Timber.d("Biometrics disabled for this build; skipping biometric template sync")
            return true
        }
        val employeeIdToNumberMap = employeeRepository.getEmployeeIdToNumberMap()
        val allowedEmployeeIds = employeeRepository.getAllowedIds()
        var ok = true
        for (employeeId in allowedEmployeeIds) {
            mStatusFlow.update {
                ActiveSyncStatus.Synchronizing(
                    SynchronizationItem.BiometricTemplates(employeeIdToNumberMap[employeeId]!!)
                )
            }
            Timber.d("Synchronizing biometric templates for employee $employeeId")
            val res = employeeAuthRepository.syncEmployeeTemplates(employeeId)
            if (res is Result.Error) {
                handleSyncError(
                    SynchronizationItem.BiometricTemplates(employeeIdToNumberMap[employeeId]!!),
                    res.error
                )
                // Mark failure but keep going so a single bad employee doesn't stop the rest.
                ok = false
            }
        }
        return ok
    }

    /**
     * && short-circuits, so a failing step skips every later one and the timestamp is not updated;
     * for example, if syncEmployees fails, the local and remote clock steps and the template sync
     * never run. Database cleanup runs whatever the outcome, while the mutex is still held.
     */
    private suspend fun performFullSync() {
        Timber.d("Performing full sync")
        mSyncMutex.withLock {
            // Credentials are refreshed before the first network step so that every later call in
            // this sync can use them.
            if (mdmProvider.isManagedDevice()) refreshMdmCredentials()

            val syncStatus = (
                    sendTelemetry() &&
                    syncDeviceConfiguration() &&
                    syncLookups() &&
                    syncEmployees() &&
                    syncLocalClockRecords() &&
                    syncRemoteRecords() &&
                    syncBiometricTemplates()
            )

            Timber.d("Finished full sync. Status=$syncStatus")
            if (syncStatus) handleSyncSuccess()

            Timber.d("Performing database maintenance")
            performDatabaseCleanup()
        }
    }

    /**
     * Returns false when the device is locked, offline-only or in Offline status. Returns true
     * both when a sync is already running (no second one is queued) and when a new one is
     * launched.
     */
    override fun triggerManualSync(): Boolean {
        if (mIsLocked) {
            Timber.d("Online sync is gated")
            return false
        }
        if (mIsOfflineOnly.value) {
            Timber.d("Cannot trigger manual sync: offline-only device")
            return false
        }

        if (mStatusFlow.value is ActiveSyncStatus.Offline) {
            Timber.d("Cannot trigger manual sync: offline")
            return false
        }

        if (mSyncMutex.isLocked) {
            Timber.d("Sync already in progress")
            return true
        }

        mServiceScope.launch {
            mAutoSyncCountdownTimer?.startOrReset()
            performFullSync()
        }

        return true
    }

    /**
     * A retention setting without an integer value skips cleanup entirely.
     */
    override suspend fun performDatabaseCleanup() {
        // delete old clock records
        val retentionPolicyDays = settingRepository.getSetting(SettingId.DataRetentionPolicyDays)
        val dataRetentionPolicy = retentionPolicyDays.valueAsInt ?: return

        Timber.d("Deleting old clock records with retention_policy_days=$dataRetentionPolicy")
        clockRepository.applyDataRetentionPolicy(dataRetentionPolicy)
    }
}
