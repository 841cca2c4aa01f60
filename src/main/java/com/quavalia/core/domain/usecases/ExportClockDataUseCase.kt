/*
 * Declares how clock records are exported, filtered by an optional time window, optional employee
 * ids and a list of clock modes.
 */
package com.quavalia.core.domain.usecases

import com.quavalia.core.domain.clock.ClockMode
import java.time.ZonedDateTime

/**
 * Both methods suspend and take the same filters; only the external export adds a root URI.
 */
interface ExportClockDataUseCase {
    /**
     * Exports clock data to internal destination.
     */
    suspend fun exportToInternalDestination(
        context: Any?,
        from: ZonedDateTime?,
        to: ZonedDateTime?,
        employeeIds: List<String>?,
        clockModes: List<ClockMode?>
    ): String?

    /**
     * Exports clock data to external destination.
     */
    suspend fun exportToExternalDestination(
        context: Any?,
        rootUri: String?,
        from: ZonedDateTime?,
        to: ZonedDateTime?,
        employeeIds: List<String>?,
        clockModes: List<ClockMode?>
    ): String?
}
