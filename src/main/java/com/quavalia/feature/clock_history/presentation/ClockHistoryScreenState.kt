package com.quavalia.feature.clock_history.presentation

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.employee_clock.EmployeeClock

/**
 * Save compares against the normalised direction, so a null or non-In/Out entry counts as Mark,
 * and picking Mark for it leaves saving disabled.
 */
data class ClockHistoryScreenState(
    val isFilterDialogOpen: Boolean = false,
    val showSeconds: Boolean = false,
    val isLoading: Boolean = false,
    val canEditClockState: Boolean = false,
    val editTarget: EmployeeClock? = null,
    val isPinEntryOpen: Boolean = false,
    val selectedState: ClockDirection? = null,
) {
    /** True when the picker should be displayed. */
    val isPickerOpen: Boolean
        get() = editTarget != null && !isPinEntryOpen && selectedState != null

    /**
     * True when saving is allowed – a target has been selected **and** differs
     * from the current clock state.
     */
    val isSaveEnabled: Boolean
        get() = selectedState != null && selectedState != editTarget?.direction.toEditableState()
}
