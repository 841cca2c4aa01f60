/*
 * Contract that returns a Flow of Loadable Int values, which callers collect over time.
 */
package com.quavalia.core.domain.usecases

import com.quavalia.core.domain.Loadable
import kotlinx.coroutines.flow.Flow

interface ObserveUnsyncedClockCountUseCase {
    fun execute(): Flow<Loadable<Int>>
}
