package com.quavalia.core.data.usecases

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.usecases.ObserveUnsyncedClockCountUseCase
import kotlinx.coroutines.flow.Flow

/**
 * Observes the current count of local punches that have not yet been
 * synchronised.
 *
 * Delegates to [ClockRepository.getUnsynchronizedCountAsFlow].
 */
class ObserveUnsyncedClockCountUseCaseImpl(
    private val clockRepository: ClockRepository,
) : ObserveUnsyncedClockCountUseCase {
    /**
     * Returns the repository flow unchanged, adding no mapping, buffering or de-duplication.
     */
    override fun execute(): Flow<Loadable<Int>> = clockRepository.getUnsynchronizedCountAsFlow()
}
