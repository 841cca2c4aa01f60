/*
 * Lists the inputs the clock history screen can emit: toggling the filter dialog, supplying a full
 * filter state, and an edit flow that starts from a record, takes a PIN and a direction, then
 * saves or dismisses.
 */
package com.quavalia.feature.clock_history.presentation

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.employee_clock.EmployeeClock

sealed interface ClockHistoryScreenAction {
    data object ToggleFilterDialog : ClockHistoryScreenAction
    data class UpdateFilters(val filters: ClockHistoryFilterState) : ClockHistoryScreenAction
    data class StartEdit(val record: EmployeeClock) : ClockHistoryScreenAction
    data class PinEntered(val pin: String) : ClockHistoryScreenAction
    data class SelectState(val state: ClockDirection) : ClockHistoryScreenAction
    data object SaveEdit : ClockHistoryScreenAction
    data object DismissEdit : ClockHistoryScreenAction
}
