/*
 * Sets the shared clocking state's total weight in a compare-and-set retry loop, so concurrent
 * field updates are kept.
 */
package com.quavalia.core.data

internal class TotalsUpdater(
    private val service: ClockingServiceImpl,
) {
    suspend fun update(total: Double) {
        val flow = service.mClockingState
        do {
            val prev = flow.value
            val next = prev.copy(totalWeight = total)
        } while (!flow.compareAndSet(prev, next))
    }
}
