/*
 * Supplies preview-only home screen states, one for each clock mode.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockMode

/**
 * Home screen states for the previews, one per clock mode, with every mode offered.
 */
internal object DevelopmentPreviewFixtures {
    private val allModes = listOf(
        ClockMode.TimeAttendance,
        ClockMode.Piecework,
        ClockMode.Weighing,
        ClockMode.JobCosting,
    )

    fun homeScreenTimeAttendanceState() = previewState(ClockMode.TimeAttendance)

    fun homeScreenPieceworkState() = previewState(ClockMode.Piecework)

    fun homeScreenWeighingState() = previewState(ClockMode.Weighing)

    fun homeScreenJobCostingState() = previewState(ClockMode.JobCosting)

    /**
     * Every fixture has the mode-select dialog closed and offers the same four modes, so only
     * currentMode differs between them.
     */
    private fun previewState(mode: ClockMode) = HomeScreenState(
        isModeSelectDialogOpen = false,
        currentMode = mode,
        availableClockModes = allModes,
    )
}
