package com.quavalia.feature.home.presentation.homescreen

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.InterruptibleCountdownTimer
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockingService
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.lookup.RememberedLookupsUseCase
import com.quavalia.core.domain.lookup.ResolvedLookups
import com.quavalia.core.domain.settings.FlashSessionState
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import com.quavalia.core.domain.weighing.WeightNotReadyState
import com.quavalia.core.domain.weighing.WeightReadyState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class HomeScreenViewModel(
    private val settingRepository: SettingRepository,
    private val lookupRepository: LookupRepository,
    internal val clockingService: ClockingService,
    private val eventBus: EventBus,
    private val rememberedLookups: RememberedLookupsUseCase,
    private val flashSessionState: FlashSessionState,
    isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase,
) : ViewModel() {
    /**
     * Read once at construction and never refreshed for the life of this view model.
     */
    private val biometricsEnabled: Boolean = isBiometricsEnabledUseCase()

    /**
     * Replaced only through copy, and each write publishes a new snapshot to Compose.
     */
    var state by mutableStateOf(
        HomeScreenState(
            isModeSelectDialogOpen = false,
            currentMode = ClockMode.TimeAttendance,
        )
    )
        internal set

    /** Live latest values from the lookup flows (kept even while the lists are frozen during sync). */
    private var liveLookup1: List<Lookup> = emptyList()
    private var liveLookup2: List<Lookup> = emptyList()

    /** Snapshot of the last lists published while no sync was running; null = use live values. */
    private var frozenLookup1: List<Lookup>? = null
    private var frozenLookup2: List<Lookup>? = null

    /** Whether each category has delivered at least one value from its DB flow. */
    private var lookup1Loaded = false
    private var lookup2Loaded = false
    private var lookupSyncInProgress = false

    /**
     * Buffered, and receiveAsFlow hands each event to one collector only. A send never waits for
     * the UI to collect, so the service-state collector is not held up by it.
     */
    private val channel = Channel<HomeScreenEvent>(Channel.UNLIMITED)
    val events = channel.receiveAsFlow()

    /**
     * The mode last requested. Written only under [clockModeMutex] so mode requests are
     * applied in the order they were made.
     */
    @Volatile
    private var requestedMode: ClockMode = ClockMode.TimeAttendance

    /** Serialises mode changes so they apply in request order. */
    private val clockModeMutex = Mutex()

    // lookup search use case result if any
    private var lookupSearchEvent: LookupSearchEvent? = null

    /** Whether the face-verification camera screen is currently open (frames are only offered then). */
    @Volatile
    private var faceVerificationOpen: Boolean = false

    /**
     * Fires hideClockResultDialog once the countdown elapses after showClockResultDialog.
     */
    private val clockResultDialogCountdownTimer =
        InterruptibleCountdownTimer(
            3000,
            { hideClockResultDialog() })

    /**
     * Fires showRemoveWeightDialog once the countdown elapses after a recorded weight or a failed
     * weighing clock.
     */
    private val removeWeightDialogCountdownTimer =
        InterruptibleCountdownTimer(
            3000,
            { showRemoveWeightDialog() })

    /**
     * Each monitor launches its own collector in viewModelScope. The default mode is applied last,
     * after the service collectors are already running.
     */
    init {
        unlockSync()
        monitorClockingServiceState()
        monitorFaceClip()
        monitorSettings()
        monitorLookupValues()
        selectDefaultOperationMode()

        viewModelScope.launch {
            settingRepository.getStringSettingAsFlow(SettingId.LastUsedCameraDirection)
                .collect { direction ->
                    state = state.copy(cameraDirection = direction)
                }
        }

        viewModelScope.launch {
            flashSessionState.enabled.collect { enabled ->
                state = state.copy(flashEnabled = enabled)
            }
        }
    }

    /**
     * Posted once, when the view model is created.
     */
    private fun unlockSync() {
        viewModelScope.launch {
            eventBus.post(AppEvent.UnlockSync)
        }
    }

    /**
     * Switches to [mode] and applies its remembered lookups. Acquires [clockModeMutex], so
     * mode updates are applied strictly in request order.
     *
     * @param stillNeeded re-checked against the current [requestedMode] once the lock is
     * acquired; the apply is skipped if it returns false.
     */
    private suspend fun applyClockMode(
        mode: ClockMode,
        stillNeeded: (ClockMode) -> Boolean = { true },
    ) {
        // Mode changes and their remembered lookups are applied as one step under the lock, so a
        // later request cannot interleave between them.
        clockModeMutex.withLock {
            if (!stillNeeded(requestedMode)) return // superseded while waiting
            // Written before the service update so that selectLookup remembers choices against the
            // new mode.
            requestedMode = mode
            clockingService.updateClockMode(mode)
            applyRememberedLookupsForMode(mode)
        }
    }

    /** Selects the remembered lookups for [mode] (if any) as the current selection. Caller holds the mode lock. */
    private suspend fun applyRememberedLookupsForMode(mode: ClockMode) {
        // If nothing is remembered for the mode, the current selection is kept.
        rememberedLookups.rememberedFor(mode)?.let { applyLookups(it) }
    }

    /** Selects [resolved] lookups as the service's current selection. */
    private suspend fun applyLookups(resolved: ResolvedLookups) {
        // A null entry leaves that lookup's current selection unchanged.
        resolved.lookup1?.let { clockingService.updateLookup1(it) }
        resolved.lookup2?.let { clockingService.updateLookup2(it) }
    }

    private fun monitorFaceClip() {
        viewModelScope.launch {
            clockingService.faceClipEvents.receiveAsFlow().collect(FaceClipEventCollector(this@HomeScreenViewModel))
        }
    }

    private fun monitorClockingServiceState() {
        viewModelScope.launch {
            // Consecutive equal service states are handled once, so repeating the same state does
            // not reopen the result dialog.
            clockingService.serviceState
                .receiveAsFlow()
                .distinctUntilChanged()
                .collect { serviceState ->
                    when (serviceState) {
                        ClockingServiceState.Idle -> {}

                        ClockingServiceState.ProcessingClockingAttempt,
                        is ClockingServiceState.SuccessfulClock,
                        is ClockingServiceState.UnsuccessfulClock -> {
                            // The result dialog shows the latest clocking attempt.
                            state = state.copy(lastClockingServiceState = serviceState)
                            when (serviceState) {
                                is ClockingServiceState.SuccessfulClock -> onClockingServiceSuccessfulClock()

                                is ClockingServiceState.UnsuccessfulClock -> onClockingServiceUnsuccessfulClock()

                                else -> onClockingServiceProcessingClockAttempt()
                            }
                        }

                        is ClockingServiceState.Weighing -> onClockingServiceWeighing(serviceState.state)

                        is ClockingServiceState.WeightReady -> onClockingServiceWeightReady(serviceState.state)
                    }
                }
        }

        viewModelScope.launch {
            // The mode, lookups, quantity and direction in the UI state come only from this
            // service stream. Actions update the service and never set these fields directly.
            clockingService.clockingState
                .receiveAsFlow()
                .distinctUntilChanged()
                .collect(ClockingStateCollector(this@HomeScreenViewModel))
        }
    }

    /**
     * Whether the NFC prompt should show: time attendance and job costing use the time
     * authenticators, every other mode the unit authenticators; NFC or NFC-or-face qualifies.
     */
    internal fun checkShowNfcPrompt(
        clockMode: ClockMode,
        timeAuthenticators: EmployeeAuthenticationMethod,
        unitAuthenticators: EmployeeAuthenticationMethod,
    ): Boolean {
        // Time attendance and job costing use the time authenticators, and every other mode uses
        // the unit authenticators.
        val relevantAuth = when (clockMode) {
            is ClockMode.TimeAttendance, is ClockMode.JobCosting -> timeAuthenticators
            else -> unitAuthenticators
        }
        // NfcOrFace satisfies both this check and the face-trigger check.
        return relevantAuth is EmployeeAuthenticationMethod.Nfc ||
            relevantAuth is EmployeeAuthenticationMethod.NfcOrFace
    }

    /** Mirrors [checkShowNfcPrompt] for the face-verification trigger. */
    internal fun checkShowFaceVerificationTrigger(
        clockMode: ClockMode,
        timeAuthenticators: EmployeeAuthenticationMethod,
        unitAuthenticators: EmployeeAuthenticationMethod,
    ): Boolean {
        // No biometrics provider available: never surface the face affordance.
        if (!biometricsEnabled) return false
        val relevantAuth = when (clockMode) {
            is ClockMode.TimeAttendance, is ClockMode.JobCosting -> timeAuthenticators
            else -> unitAuthenticators
        }
        return relevantAuth is EmployeeAuthenticationMethod.Face ||
            relevantAuth is EmployeeAuthenticationMethod.NfcOrFace
    }

    private fun selectDefaultOperationMode() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val modeSetting = settingRepository.getSetting(SettingId.DefaultOperationMode).valueAsInt
                // Runs on IO while holding the mode lock. An unset value leaves the mode
                // unchanged.
                modeSetting?.toClockMode()?.let { applyClockMode(it) }
            }
        }
    }

    private fun monitorSettings() {
        viewModelScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsTime)
                .flowOn(Dispatchers.IO)
                .collect { method ->
                    val timeIdentification = method.toEmployeeAuthenticationMethod()
                    // The NFC prompt and face trigger follow the time identification methods.
                    state = state.copy(
                        timeAuthenticators = timeIdentification,
                        showNfcPrompt = checkShowNfcPrompt(state.currentMode, timeIdentification, state.unitAuthenticators),
                        showFaceVerificationTrigger = checkShowFaceVerificationTrigger(state.currentMode, timeIdentification, state.unitAuthenticators),
                    )
                }
        }

        viewModelScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.IdentificationMethodsUnits)
                .flowOn(Dispatchers.IO)
                .collect { method ->
                    val unitIdentification = method.toEmployeeAuthenticationMethod()
                    state = state.copy(
                        unitAuthenticators = unitIdentification,
                        showNfcPrompt = checkShowNfcPrompt(state.currentMode, state.timeAuthenticators, unitIdentification),
                        showFaceVerificationTrigger = checkShowFaceVerificationTrigger(state.currentMode, state.timeAuthenticators, unitIdentification),
                    )
                }
        }

        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.IsOfflineOnly)
                .flowOn(Dispatchers.IO)
                .collect { enabled ->
                    state = state.copy(isOfflineOnlyDevice = enabled)
                }
        }

        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.EnforceAccessControl)
                .flowOn(Dispatchers.IO)
                .collect(AccessControlCollector(this@HomeScreenViewModel))
        }

        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.DisableClockInOut)
                .flowOn(Dispatchers.IO)
                .collect { enabled ->
                    state = state.copy(isClockInOutDisabled = enabled)
                }
        }

        viewModelScope.launch {
            settingRepository.getIntListSettingAsFlow(SettingId.EnabledClockModes)
                .flowOn(Dispatchers.IO)
                .collect { enabledModeValues ->
                    state = state.copy(availableClockModes = enabledModeValues.map { it.toClockMode() })
                }
        }

        viewModelScope.launch {
            settingRepository.getStringSettingAsFlow(SettingId.Lookup1Description)
                .flowOn(Dispatchers.IO)
                .collect { description ->
                    state = state.copy(
                        lookupState = state.lookupState.copy(
                            lookup1Description = description
                        )
                    )
                }
        }

        viewModelScope.launch {
            settingRepository.getStringSettingAsFlow(SettingId.Lookup2Description)
                .flowOn(Dispatchers.IO)
                .collect { description ->
                    state = state.copy(
                        lookupState = state.lookupState.copy(
                            lookup2Description = description
                        )
                    )
                }
        }

        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.LockPieceworkQuantity)
                .flowOn(Dispatchers.IO)
                .collect { enabled ->
                    state = state.copy(pieceworkState = state.pieceworkState.copy(isQuantityLocked = enabled))
                }
        }

        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.LockLookups)
                .flowOn(Dispatchers.IO)
                .collect { enabled ->
                    state = state.copy(lookupState = state.lookupState.copy(isLocked = enabled))
                }
        }

        viewModelScope.launch {
            settingRepository.getStringSettingAsFlow(SettingId.SupervisorPin)
                .flowOn(Dispatchers.IO)
                .collect { pin ->
                    state = state.copy(lookupState = state.lookupState.copy(supervisorPin = pin))
                }
        }
    }

    /**
     * The searchTerm must already be lowercase. The non-short-circuit `or` evaluates both sides.
     */
    private fun filterLookupBySearchTerm(lookup: Lookup, searchTerm: String): Boolean {
        return lookup.code.lowercase().contains(searchTerm) or
            lookup.description.lowercase().contains(searchTerm)
    }

    private fun monitorLookupValues() {
        viewModelScope.launch {
            lookupRepository.getAllByCategory(LookupCategory.Lookup1)
                .flowOn(Dispatchers.IO)
                .collect { values ->
                    // Always remember the latest values; while a sync runs the frozen
                    // lists are what gets shown.
                    liveLookup1 = values
                    // Set even when the list is empty, so an empty category still counts as
                    // loaded.
                    lookup1Loaded = true
                    publishLookups()
                }
        }

        viewModelScope.launch {
            lookupRepository.getAllByCategory(LookupCategory.Lookup2)
                .flowOn(Dispatchers.IO)
                .collect { values ->
                    liveLookup2 = values
                    lookup2Loaded = true
                    publishLookups()
                }
        }

        viewModelScope.launch {
            lookupRepository.lookupsSyncInProgress()
                .collect { syncing ->
                    applyLookupSyncFlag(syncing)
                }
        }
    }

    /**
     * On a sync start, freezes the currently displayed lists so incremental DB flow
     * updates don't appear by stages. On sync end, unfreezes them and refreshes the
     * selected entries from the final lists.
     */
    private suspend fun applyLookupSyncFlag(syncing: Boolean) {
        // Acts only on a change of the flag, so repeated true or false values neither refreeze nor
        // refresh. For example, if sync starts while Lookup1 has loaded and Lookup2 has not,
        // Lookup1 stays frozen and Lookup2 keeps publishing live values.
        if (syncing && !lookupSyncInProgress) {
            // Sync is starting — freeze the lists already on screen. Only freeze a category
            // that has loaded; a category still loading stays unfrozen so its first-loaded
            // values are published.
            if (lookup1Loaded) frozenLookup1 = liveLookup1
            if (lookup2Loaded) frozenLookup2 = liveLookup2
        } else if (!syncing && lookupSyncInProgress) {
            // Sync finished — unfreeze and refresh the selected entries from the final lists.
            frozenLookup1 = null
            frozenLookup2 = null
            // Runs after unfreezing and reads only the live lists, which hold the final synced
            // values.
            refreshSelectedLookupsFromLiveLists()
        }
        // Updated after the freeze or unfreeze, because both branches compare against the previous
        // value.
        lookupSyncInProgress = syncing
        publishLookups()
    }

    /**
     * After a sync completes, replaces the selected Lookup1 / Lookup2 entries with the
     * matching entries of the just-synced lists when they differ. A selection with no match
     * in the final lists is left untouched.
     */
    private suspend fun refreshSelectedLookupsFromLiveLists() {
        // Entries are matched by isSameEntry and replaced only when they are not equal. A selected
        // entry whose fields changed during sync is swapped for the synced version, while an
        // identical one causes no update.
        val current = clockingService.currentState
        liveLookup1.firstOrNull { it.isSameEntry(current.lookup1) }
            ?.takeIf { it != current.lookup1 }
            ?.let { clockingService.updateLookup1(it) }
        liveLookup2.firstOrNull { it.isSameEntry(current.lookup2) }
            ?.takeIf { it != current.lookup2 }
            ?.let { clockingService.updateLookup2(it) }
    }

    /**
     * A frozen snapshot takes precedence, and null means the live list is shown.
     */
    private fun displayedLookup1() = frozenLookup1 ?: liveLookup1
    private fun displayedLookup2() = frozenLookup2 ?: liveLookup2

    /** Pushes the currently displayed (frozen-or-live) lookup lists into the UI state. */
    private fun publishLookups() {
        // Re-runs the search filter on every publish, so list updates, sync transitions and search
        // changes all produce a consistently filtered list.
        state = state.copy(
            lookupState = state.lookupState.copy(
                availableLookup1Values = filterDisplayedLookups(
                    displayedLookup1(),
                    LookupCategory.Lookup1,
                ),
                availableLookup2Values = filterDisplayedLookups(
                    displayedLookup2(),
                    LookupCategory.Lookup2,
                ),
                lookup1Loaded = lookup1Loaded,
                lookup2Loaded = lookup2Loaded,
            ),
        )
    }

    private fun filterDisplayedLookups(
        source: List<Lookup>,
        category: LookupCategory,
    ): List<Lookup> {
        // With no active search both lists are published unfiltered. A search only filters the
        // category it was made for.
        val searchEvent = lookupSearchEvent ?: return source
        // Lowercased here because filterLookupBySearchTerm compares against lowercased code and
        // description and does not lowercase the term itself.
        val searchValue = searchEvent.searchValue.lowercase()

        // do not apply filter if values are from a different category
        if (searchEvent.category != category || searchValue.isEmpty()) {
            return source
        }

        return source.filter { filterLookupBySearchTerm(it, searchValue) }
    }

    suspend fun onAction(action: HomeScreenAction) {
        when (action) {
            HomeScreenAction.ToggleModeSelectDialog -> toggleModeSelectDialogVisibility()
            is HomeScreenAction.ModeSelected -> selectMode(action.mode)
            is HomeScreenAction.LookupSelected -> selectLookup(action.lookup)
            is HomeScreenAction.LookupAutoSelected -> autoSelectLookup(action.lookup)
            is HomeScreenAction.CurrentQuantityChanged -> setCurrentQuantity(action.quantity)
            HomeScreenAction.ClockIn -> clockIn()
            HomeScreenAction.ClockOut -> clockOut()
            HomeScreenAction.ClockInOutAuto -> autoClockInOut()
            HomeScreenAction.ClockMark -> clockMark()
            HomeScreenAction.OnEnter -> onEnter()
            HomeScreenAction.OnLeave -> onLeave()
            HomeScreenAction.AcceptWeightLimitAlarm -> acceptWeightLimitAlarm()
            HomeScreenAction.CancelWeighingAttempt -> cancelWeighingAttempt()
            is HomeScreenAction.LookupSearchValueUpdated -> {
                lookupSearchValueUpdated(action.event)
            }

            HomeScreenAction.CancelFaceVerification -> {
                // Cleared before endFaceVerification, so frames that arrive during teardown are
                // dropped and recycled instead of forwarded.
                faceVerificationOpen = false
                state = state.copy(
                    isFaceVerificationDialogOpen = false,
                    isFaceVerificationContextLocked = false,
                    faceExposure = null,
                    faceFreezeCamera = false,
                )
                clockingService.endFaceVerification()
            }
            is HomeScreenAction.ProcessFaceVerificationFrame -> offerFaceFrame(action.frame)
            // Returning here ends onAction with no state change.
            HomeScreenAction.TriggerFaceVerification -> {
                // No biometrics provider: the affordance is a no-op.
                if (!biometricsEnabled) return
                // Start unlocked, begin verification, then open the screen.
                clockingService.setClockingContextLocked(false)
                clockingService.beginFaceVerification()
                // Set only after beginFaceVerification, so frames that arrive earlier are recycled
                // by offerFaceFrame rather than reaching a pipeline that has not started.
                faceVerificationOpen = true
                state = state.copy(
                    isFaceVerificationDialogOpen = true,
                    // Start from an explicit Idle assessment.
                    faceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Idle,
                    faceExposure = null,
                    faceFreezeCamera = false,
                )
            }
            HomeScreenAction.ToggleCameraDirection -> {
                viewModelScope.launch {
                    // Any value other than "front", including an unset one, switches to "front".
                    // The state is not changed here; the setting flow collected in init updates
                    // cameraDirection.
                    val newDirection = if (state.cameraDirection == "front") {
                        "back"
                    } else {
                        "front"
                    }
                    settingRepository.upsertSetting(
                        Setting(SettingId.LastUsedCameraDirection, newDirection, SettingType.String)
                    )
                }
            }
            // The new value reaches the state through the flashSessionState collector started in
            // init.
            HomeScreenAction.ToggleFlash -> flashSessionState.toggle()
            HomeScreenAction.ToggleFaceVerificationContext -> {
                // The UI flag and the service lock are flipped together so they stay in step.
                val isLocked = !state.isFaceVerificationContextLocked
                state = state.copy(
                    isFaceVerificationContextLocked = isLocked
                )
                clockingService.setClockingContextLocked(locked = isLocked)
            }
        }
    }

    private fun toggleModeSelectDialogVisibility() {
        state = state.copy(isModeSelectDialogOpen = !state.isModeSelectDialogOpen)
    }

    private suspend fun selectMode(mode: ClockMode) {
        state = state.copy(isModeSelectDialogOpen = false)
        applyClockMode(mode)
    }

    /**
     * Reads the selection from the service, but checks it against the published list, which may be
     * frozen or filtered by the current search.
     */
    private suspend fun autoSelectLookup(lookup: Lookup) {
        val clockingState = clockingService.currentState

        val currentLookup = when (lookup.category) {
            LookupCategory.Lookup1 -> clockingState.lookup1
            else -> clockingState.lookup2
        }

        val availableLookupValues = when (lookup.category) {
            LookupCategory.Lookup1 -> state.lookupState.availableLookup1Values
            else -> state.lookupState.availableLookup2Values
        }

        // do NOT restore default value if current value is valid
        if (availableLookupValues.any { it.isSameEntry(currentLookup) }) return

        // Auto-selection is not remembered; only explicit user selection is.
        selectLookup(lookup, remember = false)
    }

    /**
     * Applies [lookup] as the active selection.
     *
     * @param remember when true (the default — explicit user selection) the choice is also
     * remembered for the currently requested mode.
     */
    private suspend fun selectLookup(lookup: Lookup, remember: Boolean = true) {
        when (lookup.category) {
            LookupCategory.Lookup1 -> clockingService.updateLookup1(lookup)
            else -> clockingService.updateLookup2(lookup)
        }
        if (remember) {
            // Remembered under requestedMode, the mode last applied under the mode lock, not the
            // mode shown in the UI state.
            rememberedLookups.remember(requestedMode, lookup)
        }
    }

    private suspend fun setCurrentQuantity(qty: Double) {
        clockingService.updateClockQuantity(qty)
    }

    private suspend fun onEnter() {
        Timber.d("HomeScreenViewModel: onEnter")
        clockingService.resumeClocking()
    }

    private suspend fun onLeave() {
        Timber.d("HomeScreenViewModel: onLeave")
        clockingService.suspendClocking()
    }

    private suspend fun clockIn() {
        clockingService.updateClockDirection(ClockDirection.In)
    }

    private suspend fun clockOut() {
        clockingService.updateClockDirection(ClockDirection.Out)
    }

    private suspend fun clockMark() {
        clockingService.updateClockDirection(ClockDirection.Mark)
    }

    private suspend fun autoClockInOut() {
        clockingService.updateClockDirection(ClockDirection.Auto)
    }

    private fun showClockResultDialog() {
        state = state.copy(isClockResultDialogOpen = true)
        // Each new result restarts the countdown, so results that follow one another keep the
        // dialog visible.
        clockResultDialogCountdownTimer.startOrReset()
    }

    /**
     * Stopping the timer here means a manual hide also cancels the pending timed hide.
     */
    private fun hideClockResultDialog() {
        Timber.d("HomeScreenViewModel: hideClockResultDialog")
        state = state.copy(isClockResultDialogOpen = false)
        clockResultDialogCountdownTimer.stop()
    }

    private fun showRemoveWeightDialog() {
        state = state.copy(isRemoveWeightDialogOpen = true)
    }

    /**
     * Processing opens the result dialog and, unless the context is locked, closes the face screen
     * and ends verification.
     */
    private fun onClockingServiceProcessingClockAttempt() {
        showClockResultDialog()
        // Close the face-verification screen unless the user has locked it.
        if (!state.isFaceVerificationContextLocked) {
            faceVerificationOpen = false
            state = state.copy(isFaceVerificationDialogOpen = false)
            clockingService.endFaceVerification()
        }
    }

    private suspend fun onClockingServiceWeightReady(weighingState: WeightReadyState) {
        Timber.d("Weight ready: $weighingState")
        state = state.copy(
            weighingState = state.weighingState.copy(
                currentMeasuredWeight = weighingState.cappedNetWeight,
                weightLimit = weighingState.weightLimit,
                actualNetWeight = weighingState.normalizedNetWeight,
                readyWeight = weighingState.cappedNetWeight
            )
        )
        // The alarm and weight-ready flags are set on mutually exclusive branches.
        if (weighingState.shouldTriggerAlarm()) {
            channel.send(HomeScreenEvent.OnWeightAlarm)
            state = state.copy(isWeightLimitAlarmDialogOpen = true)
        } else {
            channel.send(HomeScreenEvent.OnWeightReady)
            state = state.copy(isWeightReadyDialogOpen = true)
        }
    }

    /**
     * This only closes the remove-weight dialog and never opens it. If the dialog is open and the
     * gross weight reads 0.0, it closes; any other reading keeps its current value.
     */
    private fun onClockingServiceWeighing(weighingState: WeightNotReadyState) {
        Timber.d("Weight not ready")
        state = state.copy(
            weighingState = state.weighingState.copy(
                currentMeasuredWeight = weighingState.cappedNet,
                actualNetWeight = weighingState.normalizedNet,
            ),
            isWeightReadyDialogOpen = false,
            // Auto-dismiss the remove weight dialog once the scale reads zero
            isRemoveWeightDialogOpen = state.isRemoveWeightDialogOpen && weighingState.normalizedGrossWeight != 0.0,
        )
    }

    private suspend fun onClockingServiceSuccessfulClock() {
        showClockResultDialog()
        channel.send(HomeScreenEvent.OnClockSuccess)
        // A successful clock in Weighing mode closes the alarm and schedules the remove-weight
        // prompt.
        if (state.currentMode == ClockMode.Weighing) {
            onWeightRecorded()
        }
    }

    private suspend fun onClockingServiceUnsuccessfulClock() {
        showClockResultDialog()
        channel.send(HomeScreenEvent.OnClockFailure)
        if (state.currentMode is ClockMode.Weighing) {
            // the clock attempt failed, so cancel the weighing attempt as well
            cancelWeighingAttempt(true)
        }
    }

    /**
     * After a recorded weight, the remove-weight dialog opens when the countdown finishes.
     */
    private fun onWeightRecorded() {
        state = state.copy(isWeightLimitAlarmDialogOpen = false, isWeightReadyDialogOpen = false)
        removeWeightDialogCountdownTimer.startOrReset()
    }

    private fun acceptWeightLimitAlarm() {
        state = state.copy(isWeightLimitAlarmDialogOpen = false, isWeightReadyDialogOpen = true)
    }

    private fun cancelWeighingAttempt(
        delayed: Boolean = false
    ) {
        state = state.copy(isWeightLimitAlarmDialogOpen = false, isWeightReadyDialogOpen = false)
        clockingService.cancelWeighingAttempt()

        // ask to remove a ready weight, now or after the countdown
        if (state.weighingState.readyWeight != 0.0) {
            // A failed clock passes delayed = true, so the result dialog shows first and the
            // remove-weight prompt follows after the countdown.
            if (delayed) {
                removeWeightDialogCountdownTimer.startOrReset()
            } else {
                showRemoveWeightDialog()
            }
        }
    }

    override fun onCleared() {
        // Make sure face verification is ended when the view model goes away.
        clockingService.endFaceVerification()
        super.onCleared()
    }

    /**
     * Forwards a camera frame to the clocking service's face-verification pipeline only while the
     * access screen is open ([faceVerificationOpen]); otherwise the frame is recycled immediately
     * and dropped.
     */
    fun offerFaceFrame(frame: Bitmap) {
        // Frames not forwarded are owned here and recycled at once. A forwarded frame is handed to
        // the clocking service and is not recycled here.
        if (!biometricsEnabled || !faceVerificationOpen) {
            recycleFrame(frame)
            return
        }
        clockingService.offerFaceFrame(frame)
    }

    /** Releases [frame]'s pixel memory if it hasn't been recycled yet. */
    private fun recycleFrame(frame: Bitmap) {
        // Guards against recycling the same bitmap twice.
        if (!frame.isRecycled) frame.recycle()
    }

    private fun lookupSearchValueUpdated(event: LookupSearchEvent) {
        // A whitespace-only term clears the filter. Any other event is kept exactly as given,
        // untrimmed.
        lookupSearchEvent = if (event.searchValue.trim().isEmpty()) {
            // no search term, reset filter
            null
        } else {
            // update search term
            event
        }
        publishLookups()
    }
}
