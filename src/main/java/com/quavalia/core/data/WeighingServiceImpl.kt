/*
 * Turns lines from the Bluetooth scale stream into weighing results and live monitoring values,
 * driven by a state machine with Idle, Weighing, WeightReady and Monitoring states. Each line is
 * parsed by parseRawReading and sent to the machine as a reading event. In Weighing,
 * calculateWeighingState applies tare, limit, repeat, stability and threshold checks; in
 * Monitoring, calculateMonitoringState computes gross, tare and net. Every valid transition
 * re-enters a state, whose onEnter publishes a snapshot. Settings flow into a shared
 * ConfigurationState that each reading reads, while the last-net, zeroed and cancelled fields
 * carry over between attempts.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.bluetooth.BluetoothService
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.weighing.MonitoringState
import com.quavalia.core.domain.weighing.ScaleReading
import com.quavalia.core.domain.weighing.WeighingService
import com.quavalia.core.domain.weighing.WeighingServiceState
import com.quavalia.core.domain.weighing.WeighingState
import com.quavalia.core.domain.weighing.WeightNotReadyState
import com.quavalia.core.domain.weighing.WeightReadyState
import com.tinder.StateMachine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

class WeighingServiceImpl(
    private val bluetoothService: BluetoothService,
    private val settingRepository: SettingRepository
) : WeighingService {

    /**
     * With a SupervisorJob, a collector launched here that fails does not cancel its sibling
     * collectors.
     */
    private val mScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * UNLIMITED capacity means trySend only fails on a closed channel. Each element is received by
     * exactly one receiver, so several readers would split the states between them.
     */
    private val mStateChannel = Channel<WeighingServiceState>(Channel.UNLIMITED)
    override val weighingState: ReceiveChannel<WeighingServiceState>
        get() = mStateChannel

    /**
     * Starts with a default MonitoringState, so collectors get a value before monitoring ever
     * starts.
     */
    private val mMonitoringState = MutableStateFlow(
        WeighingServiceState.MonitoringWeight(MonitoringState())
    )
    override val monitoringState: StateFlow<WeighingServiceState.MonitoringWeight>
        get() = mMonitoringState.asStateFlow()

    /**
     * Each state carries the snapshot that its onEnter publishes, so a new snapshot means a
     * transition to a new instance.
     */
    private sealed class State {
        data object Idle : State()
        data class Weighing(val state: WeightNotReadyState) : State()
        data class WeightReady(val state: WeightReadyState) : State()
        data class Monitoring(val state: MonitoringState) : State()
    }

    sealed class Event {
        data object OnStartWeighing : Event()
        data object OnStopWeighing : Event()
        data object OnStartMonitoring : Event()
        data object OnStopMonitoring : Event()
        data class OnScaleReading(val reading: ScaleReading) : Event()
        data object OnScaleZero : Event()
    }

    /**
     * It has no subclasses, so no transition here emits a side effect.
     */
    private sealed class SideEffect

    /**
     * Until a setting's flow first emits, its default applies: a tare of 0.0, a threshold of 0.0
     * and the limit off.
     */
    internal data class ConfigurationState(
        val weightLimit: Double = 0.0,
        val weightLimitEnabled: Boolean = false,
        val weightLimitAlarmEnabled: Boolean = false,
        val tareSample: Double = 0.0,
        val weightThreshold: Double = 0.0,
        val highSensitivityMode: Boolean = false
    )

    /**
     * Set by every zero reset and cleared when a weight becomes ready. While false, a reading
     * whose net equals mLastNormalizedNet is ignored.
     */
    private var mHasZeroed = false
    /**
     * Set by cancelWeighingAttempt and cleared only by a zero reset. While true, every weighing
     * reading stays not ready.
     */
    private var mIsCurrentAttemptCancelled = false
    /**
     * Holds the previous capped net, and 0.0 means no reference yet. It is not reset when weighing
     * starts or stops.
     */
    private var mLastNormalizedNet = 0.0
    private val mConfiguration = MutableStateFlow(ConfigurationState())
    private val mStaticStabilityCalculator = StaticStabilityCalculator(false)

    /**
     * The machine calls onEnter on every valid transition, including one back to the same state
     * type. This is how each accepted reading publishes a fresh snapshot.
     */
    private val mStateMachine = StateMachine.create<State, Event, SideEffect> {
        initialState(State.Idle)
        // Only the two start events are handled here, so stop events, readings and zero events
        // sent in Idle are rejected and nothing is published.
        state<State.Idle> {
            onEnter {
                Timber.d("State: $this")
                updateServiceState(WeighingServiceState.Idle)
            }
            on<Event.OnStartWeighing> {
                Timber.d("Event: $it")
                transitionTo(State.Weighing(WeightNotReadyState()))
            }
            on<Event.OnStartMonitoring> {
                Timber.d("Event: $it")
                transitionTo(State.Monitoring(MonitoringState()))
            }
        }
        // StartWeighing has no handler here, so a caller must stop monitoring before weighing can
        // begin.
        state<State.Monitoring> {
            onEnter {
                Timber.d("State: $this")
                updateServiceState(WeighingServiceState.MonitoringWeight(state))
            }
            on<Event.OnScaleReading> {
                Timber.d("Event: $it")
                // The new MonitoringState is built from the current configuration, then
                // re-entering Monitoring pushes it to mMonitoringState.
                val newState = calculateMonitoringState(it.reading)
                transitionTo(State.Monitoring(newState))
            }
            on<Event.OnScaleZero> {
                Timber.d("Event: $it")
                val newState = calculateMonitoringState(
                    ScaleReading()
                )
                transitionTo(State.Monitoring(newState))
            }
            on<Event.OnStopMonitoring> {
                Timber.d("Event: $it")
                transitionTo(State.Idle)
            }
        }
        // Entering from Idle does not clear the tracking fields. If the last attempt ended ready
        // at 5.2 and the scale still shows 5.2, that reading is ignored until the value changes or
        // a zero arrives.
        state<State.Weighing> {
            onEnter {
                Timber.d("State: $this")
                updateServiceState(WeighingServiceState.WeightNotReady(state))
            }
            on<Event.OnStopWeighing> {
                Timber.d("Event: $it")
                transitionTo(State.Idle)
            }
            on<Event.OnScaleZero> {
                Timber.d("Event: $it")
                mLastNormalizedNet = 0.0
                mHasZeroed = true
                mIsCurrentAttemptCancelled = false
                mStaticStabilityCalculator.reset()

                transitionTo(State.Weighing(WeightNotReadyState()))
            }
            on<Event.OnScaleReading> {
                Timber.d("Event: $it")
                // The limit fields of the ready state come from this snapshot, while the weights
                // come from newState.
                val config = mConfiguration.value
                val newState = calculateWeighingState(it.reading)

                if (newState.isReady) {
                    val readyState = with(newState) {
                        WeightReadyState(
                            weightLimit = config.weightLimit,
                            weightLimitEnabled = config.weightLimitEnabled,
                            weightLimitAlarmEnabled = config.weightLimitAlarmEnabled,
                            normalizedGrossWeight = grossWeight,
                            normalizedNetWeight = uncappedNetWeight,
                            cappedNetWeight = cappedNetWeight
                        )
                    }
                    transitionTo(
                        State.WeightReady(
                            state = readyState
                        )
                    )
                } else {
                    val notReadyState = with(newState) {
                        WeightNotReadyState(
                            normalizedGrossWeight = grossWeight,
                            normalizedNet = uncappedNetWeight,
                            cappedNet = cappedNetWeight
                        )
                    }
                    transitionTo(State.Weighing(state = notReadyState))
                }
            }
        }
        // Readings have no handler in this state, so a ready weight stays published until a zero
        // reading or a stop.
        state<State.WeightReady> {
            onEnter {
                Timber.d("State: $this")
                updateServiceState(WeighingServiceState.WeightReady(state))
            }
            on<Event.OnScaleZero> {
                Timber.d("State: $this")
                // Same reset as a zero reading inside calculateWeighingState. Going back to
                // Weighing publishes an empty not-ready state.
                mLastNormalizedNet = 0.0
                mHasZeroed = true
                mIsCurrentAttemptCancelled = false
                mStaticStabilityCalculator.reset()

                transitionTo(State.Weighing(WeightNotReadyState()))
            }
            on<Event.OnStopWeighing> {
                Timber.d("Event: $it")
                transitionTo(State.Idle)
            }
        }
    }

    /**
     * The collectors start as soon as the object is built, so readings that arrive before the
     * settings emit use the ConfigurationState defaults.
     */
    init {
        monitorBluetooth()
        monitorSettings()
    }

    /**
     * Monitoring updates go to a StateFlow that keeps only the latest value. Other states go over
     * an unlimited channel with trySend, so that a state-machine callback never suspends waiting
     * for a receiver and states arrive in the order they were produced.
     */
    private fun updateServiceState(state: WeighingServiceState) {
        if (state is WeighingServiceState.MonitoringWeight) mMonitoringState.update { state }
        else mStateChannel.trySend(state)
    }

    private fun monitorSettings() {
        // Each setting has its own coroutine. MutableStateFlow.update retries its copy atomically,
        // so writes from different collectors do not overwrite each other's fields.
        mScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.WeighingImposeWeightLimit)
                .flowOn(Dispatchers.IO)
                .collect { value -> mConfiguration.update { it.copy(weightLimitEnabled = value) } }
        }
        mScope.launch {
            settingRepository.getDoubleSettingAsFlow(SettingId.WeighingTareSample)
                .flowOn(Dispatchers.IO)
                .collect { value -> mConfiguration.update { it.copy(tareSample = value) } }
        }
        mScope.launch {
            settingRepository.getDoubleSettingAsFlow(SettingId.WeighingThreshold)
                .flowOn(Dispatchers.IO)
                .collect { value -> mConfiguration.update { it.copy(weightThreshold = value) } }
        }
        mScope.launch {
            settingRepository.getDoubleSettingAsFlow(SettingId.WeighingLimit)
                .flowOn(Dispatchers.IO)
                .collect { value -> mConfiguration.update { it.copy(weightLimit = value) } }
        }
        mScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.WeighingHighSensitivityModeEnabled)
                .flowOn(Dispatchers.IO)
                .collect { value ->
                    // Only a switch of the mode resizes the stability buffer (it starts in the
                    // default mode); the settings table re-emits on every write.
                    if (mConfiguration.getAndUpdate { it.copy(highSensitivityMode = value) }.highSensitivityMode != value) {
                        mStaticStabilityCalculator.updateSensitivityMode(value)
                    }
                }
        }
        mScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.WeighingLimitAlarmEnabled)
                .flowOn(Dispatchers.IO)
                .collect { value -> mConfiguration.update { it.copy(weightLimitAlarmEnabled = value) } }
        }
    }

    private fun monitorBluetooth() {
        mScope.launch {
            // Every line becomes OnScaleReading. Idle and WeightReady have no handler for it, so
            // the state machine rejects it without changing state, and a ready weight is held
            // until a zero or a stop: a rejected zero line is sent on as the zero event.
            bluetoothService.liveData.collect { raw ->
                val reading = parseRawReading(raw.decodeToString())
                // In Idle, a zero reading is rejected twice, since Idle has no zero handler, and
                // so it changes nothing. In WeightReady, it turns into a reset and a return to
                // Weighing.
                if (mStateMachine.transition(Event.OnScaleReading(reading)) is StateMachine.Transition.Invalid && reading.isZero) {
                    mStateMachine.transition(Event.OnScaleZero)
                }
            }
        }
    }

    /**
     * Worked example: a gross of 12.5, a tare of 0.5 and an enabled limit of 10.0 give a gross of
     * 12.5 and a nett of 10.0. A gross of 0.3 with the same tare gives a nett of 0.0.
     */
    private fun calculateMonitoringState(reading: ScaleReading): MonitoringState {
        val config = mConfiguration.value

        val normalizedGross = calculateNormalizedGross(reading)
        val netWeight = max(0.0, normalizedGross - config.tareSample)
        val normalizedNet = if (config.weightLimitEnabled) {
            min(netWeight, config.weightLimit)
        } else {
            netWeight
        }

        return MonitoringState(
            gross = normalizedGross,
            tare = config.tareSample,
            nett = normalizedNet
        )
    }

    // A weight becomes ready only once the net reading repeats, the scale is stable
    // and the net weight reaches the configured threshold.
    private fun calculateWeighingState(reading: ScaleReading): WeighingState {
        val config = mConfiguration.value

        val normalizedGross = calculateNormalizedGross(reading)
        val netWeight = max(0.0, normalizedGross - config.tareSample)
        val normalizedNet = if (config.weightLimitEnabled) {
            min(netWeight, config.weightLimit)
        } else {
            netWeight
        }

        // Carries both nets: the capped one drives readiness, and the uncapped one is reported
        // alongside it.
        var newState = WeighingState(
            isReady = false,
            grossWeight = normalizedGross,
            imposeWeightLimit = config.weightLimitEnabled,
            weightLimit = config.weightLimit,
            weightLimitAlarmEnabled = config.weightLimitAlarmEnabled,
            cappedNetWeight = normalizedNet,
            uncappedNetWeight = netWeight
        )

        // The reset runs before the cancel check, so a zero reading clears a cancellation and is
        // itself processed. Its gross is 0.0, so it ends as below threshold.
        if (reading.isZero) {
            mLastNormalizedNet = 0.0
            mHasZeroed = true
            mIsCurrentAttemptCancelled = false
            mStaticStabilityCalculator.reset()
        }
        // Returns before the stability calculator is fed, so readings taken while cancelled leave
        // no history in it.
        if (mIsCurrentAttemptCancelled) {
            Timber.d("Current attempt should be cancelled. Emitting notReady state")
            newState = newState.copy(isReady = false)
            return newState
        }

        // The first positive net after a reset becomes the reference and falls through. For
        // example, with last at 0.0 and net at 5.2, last becomes 5.2; the equality check below
        // passes, and the weight can be ready on this one reading if the scale is stable.
        if (mLastNormalizedNet == 0.0 && normalizedNet > 0.0) {
            Timber.d("Initialized lastNormalizedNetWeight to $normalizedNet")
            mLastNormalizedNet = normalizedNet
        } else if (normalizedNet == mLastNormalizedNet && !mHasZeroed) {
            Timber.d("Returning: scale reading unchanged (new=$normalizedNet;last=$mLastNormalizedNet) and scale not zeroed")
            return newState
        }

        // The calculator gets the gross value, not the net.
        mStaticStabilityCalculator.processReading(normalizedGross)

        // A change only updates the reference. For example, with last at 5.0, a net of 5.2 returns
        // not ready, and only a following 5.2 reaches the stability check.
        if (mLastNormalizedNet != normalizedNet) {
            Timber.d("Returning: scale reading changed (${normalizedNet}) since last reading ($mLastNormalizedNet)")
            mLastNormalizedNet = normalizedNet
            return newState
        }

        mLastNormalizedNet = normalizedNet
        newState = newState.copy(isReady = false)

        if (!mStaticStabilityCalculator.checkStable()) {
            Timber.d("Returning: scale not stable")
            return newState
        }

        // The threshold is compared with the capped net. With the default threshold of 0.0, any
        // positive stable net is ready.
        if (normalizedNet > 0.0 && normalizedNet >= config.weightThreshold) {
            // Clearing this means the same load cannot become ready again until the scale is
            // zeroed or the value changes.
            mHasZeroed = false
            newState = newState.copy(
                isReady = true,
                grossWeight = normalizedGross,
                imposeWeightLimit = config.weightLimitEnabled,
                weightLimit = config.weightLimit,
                weightLimitAlarmEnabled = config.weightLimitAlarmEnabled,
                cappedNetWeight = normalizedNet,
                uncappedNetWeight = netWeight
            )
            return newState
        } else {
            Timber.d("Returning: scale below threshold")
            return newState
        }
    }

    /**
     * A zero reading is 0.0 whatever its value, and negative values are clamped to 0.0.
     */
    private fun calculateNormalizedGross(reading: ScaleReading): Double {
        if (reading.isZero) {
            return 0.0
        }
        return max(0.0, reading.value)
    }

    /**
     * Parses a raw scale line: index 1 is the tare flag ('T'), 2 the zero flag ('Z'),
     * 3 the hold flag ('H'), 4 the stability flag ('S'), 5 until 12 the value and the rest the unit.
     * Values in "lb" and "un" are converted with fixed factors.
     */
    internal fun parseRawReading(raw: String): ScaleReading {
        // Lines shorter than 12 characters give a default ScaleReading. A line of exactly 12
        // parses with an empty unit, and index 0 is never read.
        if (raw.length < 12) return ScaleReading()
        val tare = raw[1] == 'T'
        val zeroed = raw[2] == 'Z'
        val hold = raw[3] == 'H'
        val stable = raw[4] == 'S'
        // Blanks are trimmed before parsing, and an unparseable value becomes 0.0. For example, a
        // field of " -1.25" gives -1.25, which calculateNormalizedGross later clamps to 0.0.
        val value = raw.substring(5, 12).trim().toDoubleOrNull() ?: 0.0
        // The unit is lowercased, so "LB" matches as well. For example, a value of 10 in "lb"
        // becomes 4.535924, and an unknown unit keeps the value as is.
        val dimension = raw.substring(12).lowercase().trim()
        val normalized = when (dimension) {
            "lb" -> 0.4535924 * value
            "un" -> 0.10197 * value
            else -> value
        }
        return ScaleReading(normalized, tare, zeroed, hold, stable)
    }

    override fun startWeighing() {
        // The transition result is discarded, so a start from any state other than Idle is
        // silently ignored.
        mStateMachine.transition(Event.OnStartWeighing)
    }

    /**
     * Valid only from Weighing or WeightReady, and it leaves the tracking fields as they are.
     */
    override fun stopWeighing() {
        mStateMachine.transition(Event.OnStopWeighing)
    }

    override fun startMonitoring() {
        mStateMachine.transition(Event.OnStartMonitoring)
    }

    override fun stopMonitoring() {
        mStateMachine.transition(Event.OnStopMonitoring)
    }

    override fun cancelWeighingAttempt() {
        // Does not change state. It affects only readings handled in Weighing, and it lasts until
        // a zero reading clears it.
        mIsCurrentAttemptCancelled = true
    }
}
