/*
 * Feeds the repository's unsynchronized clock count into UnsynchronizedClockCountCollector,
 * running the upstream on IO; suspends until the flow ends or is cancelled.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.clock.ClockRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun collectUnsynchronizedClockCount(
    clockRepository: ClockRepository,
    viewModel: DataManagementScreenViewModel,
) {
    clockRepository.getUnsynchronizedCountAsFlow()
        .flowOn(Dispatchers.IO)
        .collect(UnsynchronizedClockCountCollector(viewModel))
}
