/*
 * Mirrors the repository's clock count into view model state: upstream runs on IO, and each
 * emitted count is written on Main.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.clock.ClockRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

internal suspend fun collectClockCount(
    clockRepository: ClockRepository,
    viewModel: DataManagementScreenViewModel,
) {
    // Suspends until the flow ends or is cancelled.
    clockRepository.getCountAsFlow()
        .flowOn(Dispatchers.IO)
        .collect { clockCount ->
            withContext(Dispatchers.Main) {
                viewModel.state = viewModel.state.copy(totalClockRecords = clockCount)
            }
        }
}
