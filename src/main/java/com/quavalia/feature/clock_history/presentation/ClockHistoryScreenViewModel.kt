/*
 * Backs the clock history screen. A filter flow drives repository queries whose results fill the
 * record list, while settings flows keep the edit permission, the supervisor PIN and the seconds
 * display current. The UI reads the Compose-observable state plus the filter, employees and
 * records flows, and sends user intents through onAction. Editing runs in a fixed order: startEdit
 * checks permission, origin and PIN presence, PinEntered checks the PIN and opens the state
 * picker, SelectState picks a direction, and SaveEdit closes the dialog before writing the change.
 * Refusals and failures arrive as one-shot string ids on messages.
 */
package com.quavalia.feature.clock_history.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.util.Result
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClockHistoryScreenViewModel(
    employeeRepository: EmployeeRepository,
    employeeClockRepository: EmployeeClockRepository,
    settingRepository: SettingRepository,
    private val clockRepository: ClockRepository,
    private val backendProvider: BackendProvider,
) : ViewModel() {

    /**
     * Starts in loading so the screen waits for the first query result; only this class writes it.
     */
    var state by mutableStateOf(ClockHistoryScreenState(isLoading = true))
        private set

    /**
     * Every change here restarts the record query in init; the default filter stays without
     * employee ids until the one-time default below fills them.
     */
    private val _filter = MutableStateFlow(ClockHistoryFilterState())
    val filter: StateFlow<ClockHistoryFilterState> = _filter.asStateFlow()

    private val _employees = MutableStateFlow(emptyList<Employee>())
    val employees: StateFlow<List<Employee>> = _employees.asStateFlow()

    private val _records = MutableStateFlow(emptyList<EmployeeClock>())
    val records: StateFlow<List<EmployeeClock>> = _records.asStateFlow()

    // One-shot messages (string resource ids) to show to the user.
    private val _messages = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    /**
     * Emitted with tryEmit, which never suspends. With no collector a message is simply lost, and
     * with a collector that falls more than eight behind, tryEmit fails and the message is
     * dropped.
     */
    val messages: SharedFlow<Int> = _messages.asSharedFlow()

    // Latest configured supervisor PIN; editing is refused while it is empty.
    private var supervisorPin = ""

    init {
        // Clear any stored edit refusal reasons.
        viewModelScope.launch { clockRepository.clearEditRefusalReasons() }

        // Clock-state editing is only available with the DDConnect backend.
        viewModelScope.launch {
            // Recomputed on each setting emission, so editing needs both the setting on and the
            // matching backend kind.
            settingRepository.getBooleanSettingAsFlow(SettingId.ClockStateEditEnabled)
                .collect { enabled ->
                    state = state.copy(
                        canEditClockState = enabled && backendProvider.kind == BackendKind.DDConnect,
                    )
                }
        }

        viewModelScope.launch {
            // Held outside state; only startEdit and the PIN check read it.
            settingRepository.getStringSettingAsFlow(SettingId.SupervisorPin)
                .collect { pin -> supervisorPin = pin }
        }

        // transformLatest cancels the in-flight query when the filter changes.
        viewModelScope.launch {
            // Each new filter value cancels the previous query's collection before the new one
            // starts, so stale results never overwrite newer ones.
            _filter.transformLatest { filter ->
                val fromDateTime = filter.fromDate.atTime(filter.fromTime).atZone(ZoneOffset.UTC)
                // Both bounds join the filter's date and time and are read as UTC, so no device
                // offset shifts the range.
                val toDateTime = filter.toDate.atTime(filter.toTime).atZone(ZoneOffset.UTC)

                val result = withContext(Dispatchers.IO) {
                    // Only building the flow runs on IO; its emissions are then forwarded in the
                    // collecting coroutine's context.
                    employeeClockRepository.getFilteredClocksAsFlow(
                        fromDateTime,
                        toDateTime,
                        filter.employeeIds,
                        filter.clockModes,
                    )
                }

                // Forwards every emission, so the list updates live until the next filter value
                // cancels this query.
                emitAll(result)
            }.collect { list ->
                state = state.copy(isLoading = false)
                // Each emission also clears isLoading, ending the loading shown by UpdateFilters.
                _records.update { list }
            }
        }

        // Get all employees
        viewModelScope.launch {
            withContext(Dispatchers.IO) { employeeRepository.getAll() }
                .collect { employees -> _employees.update { employees } }
        }

        // Once only: set the filter to show all employees as default
        viewModelScope.launch {
            // The predicate is checked before each emission. The initial empty list keeps
            // employeeIds empty, so collection continues. The first non-empty list, say three
            // employees, sets three ids. The next emission then fails the check and collection
            // stops. If the user later clears all ids, this does not run again.
            employees
                .takeWhile { _filter.value.employeeIds.isEmpty() }
                .collectLatest { employees ->
                    _filter.update { filter ->
                        filter.copy(employeeIds = employees.map { it.id })
                    }
                }
        }

        // Show seconds?
        viewModelScope.launch {
            settingRepository.getBooleanSettingAsFlow(SettingId.ShowSecondsInHistoryView)
                .flowOn(Dispatchers.IO)
                .collect { setting ->
                    withContext(Dispatchers.Main) {
                        // Writes the Compose state on Main, since the collection itself may resume
                        // elsewhere.
                        state = state.copy(showSeconds = setting)
                    }
                }
        }
    }

    fun onAction(action: ClockHistoryScreenAction) {
        when (action) {
            is ClockHistoryScreenAction.UpdateFilters -> {
                // An unchanged filter would not re-emit from the StateFlow, so isLoading would
                // never be cleared; this branch avoids setting it.
                if (_filter.value == action.filters) {
                    // When the filter has not changed, just close the dialog
                    state = state.copy(isFilterDialogOpen = false)
                } else {
                    // Show the loading state and apply the new filter after a short delay.
                    viewModelScope.launch {
                        state = state.copy(
                            isFilterDialogOpen = false,
                            isLoading = true,
                        )
                        // During the pause the old records stay listed under the loading flag. A
                        // second UpdateFilters inside the pause launches its own coroutine, and
                        // whichever update runs last wins.
                        delay(500)
                        _filter.update { action.filters }
                    }
                }
            }

            ClockHistoryScreenAction.ToggleFilterDialog -> {
                // Flips the flag whatever its value; UpdateFilters always closes the dialog.
                state = state.copy(isFilterDialogOpen = state.isFilterDialogOpen.not())
            }

            is ClockHistoryScreenAction.StartEdit -> startEdit(action.record)

            is ClockHistoryScreenAction.PinEntered -> {
                // A wrong PIN ends the whole edit rather than allowing another try.
                if (action.pin == supervisorPin) {
                    // Without a target the PIN is ignored and the dialogs stay as they are.
                    val target = state.editTarget ?: return
                    // Correct PIN — replace the dialog with the state picker.
                    state = state.copy(
                        isPinEntryOpen = false,
                        selectedState = target.direction.toEditableState(),
                    )
                } else {
                    closeEdit()
                    _messages.tryEmit(R.string.clock_state_edit_pin_incorrect)
                }
            }

            is ClockHistoryScreenAction.SelectState ->
                state = state.copy(selectedState = action.state)

            ClockHistoryScreenAction.SaveEdit -> save()

            ClockHistoryScreenAction.DismissEdit -> closeEdit()
        }
    }

    private fun startEdit(record: EmployeeClock) {
        // Silently ignored when editing is disabled; no message is emitted.
        if (!state.canEditClockState) return
        when {
            // The record was made on another device.
            record.isLocal.not() ->
                _messages.tryEmit(R.string.clock_state_edit_other_device)
            // No PIN configured — editing is impossible.
            supervisorPin.isEmpty() ->
                _messages.tryEmit(R.string.clock_state_edit_needs_pin)
            else ->
                state = state.copy(editTarget = record, isPinEntryOpen = true, selectedState = null)
        }
    }

    /**
     * Requires a target, a chosen direction and isSaveEnabled; if any is missing, the dialog stays
     * open and nothing is sent.
     */
    private fun save() {
        val target = state.editTarget ?: return
        val newState: ClockDirection = state.selectedState ?: return
        if (state.isSaveEnabled.not()) return

        // Closed before the write starts, so the dialog does not wait for the repository. A failed
        // write only emits a message and leaves the edit closed.
        closeEdit()
        viewModelScope.launch {
            // Passes the current wall-clock time in milliseconds alongside the record id and the
            // new direction.
            val result = clockRepository.changeClockState(
                target.id,
                newState,
                System.currentTimeMillis(),
            )
            if (result is Result.Error) {
                _messages.tryEmit(R.string.clock_state_edit_save_failed)
            }
        }
    }

    private fun closeEdit() {
        // Resets all three edit fields together so that no half-finished edit state remains.
        state = state.copy(editTarget = null, isPinEntryOpen = false, selectedState = null)
    }
}
