/*
 * Models each state a clocking attempt can be in as a closed set, so an exhaustive when must
 * handle idle, processing, weighing, weight-ready and the successful or unsuccessful outcome.
 */
package com.quavalia.core.domain.clock

import com.quavalia.core.domain.weighing.WeightNotReadyState
import com.quavalia.core.domain.weighing.WeightReadyState

sealed interface ClockingServiceState {
    data object Idle : ClockingServiceState

    /**
     * Pairs the stored record ID with the employee's ID, number and names and the outcome status.
     */
    data class SuccessfulClock(
        val recordId: Long,
        val employeeId: String,
        val employeeNumber: Int,
        val employeeFirstName: String,
        val employeeLastName: String,
        val status: SuccessfulClockStatus,
    ) : ClockingServiceState

    data class UnsuccessfulClock(val reason: ClockVerificationResult) : ClockingServiceState

    data object ProcessingClockingAttempt : ClockingServiceState

    /**
     * Weighing and WeightReady wrap the not-ready and ready weight readings, keeping the two
     * phases as separate cases.
     */
    data class Weighing(val state: WeightNotReadyState) : ClockingServiceState

    data class WeightReady(val state: WeightReadyState) : ClockingServiceState
}
