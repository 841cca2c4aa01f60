/*
 * Copies each received total into the shared clocking state and leaves every other field as it is.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockingState
import kotlinx.coroutines.flow.update

/**
 * Updates [ClockingState.total] from the upstream totals flow.
 */
class TotalsClockingStateUpdater(
    private val service: ClockingServiceImpl
) {
    suspend operator fun invoke(total: Double) {
        service.mClockingState.update {
            it.copy(total = total)
        }
    }
}
