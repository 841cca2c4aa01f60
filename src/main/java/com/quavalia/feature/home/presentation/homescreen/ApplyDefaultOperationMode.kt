package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.settings.SettingId
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.util.concurrent.CancellationException

/**
 * Reads DefaultOperationMode setting and applies it as the clock mode.
 */
internal suspend fun HomeScreenViewModel.applyDefaultOperationMode() {
    val default = settingRepository.getSetting(SettingId.DefaultOperationMode)
    // A setting with no integer value is treated as mode 0.
    val mode = (default.valueAsInt ?: 0).toClockMode()
    // The lock keeps requestedMode, the service's clock mode and the applied lookups consistent
    // when mode changes overlap.
    clockModeMutex.withLock {
        requestedMode = mode
        clockingService.updateClockMode(mode)
        // Prefer the lookups remembered for this mode, else the first non-zero
        // ones. If that fails, try the first non-zero lookups once more and keep
        // the current selection when they fail too. Cancellation is rethrown.
        val resolved = try {
            rememberedLookups.rememberedFor(mode) ?: rememberedLookups.firstNonZero()
        } catch (cancellation: CancellationException) {
            // Rethrown first because the Exception handler below would otherwise swallow coroutine
            // cancellation.
            throw cancellation
        } catch (t: Exception) {
            Timber.e(t, "Failed to resolve remembered lookups for $mode; falling back")
            try {
                rememberedLookups.firstNonZero()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (fallbackError: Exception) {
                Timber.e(fallbackError, "Failed to resolve default lookups for $mode; keeping current selection")
                null
            }
        }
        // A null result leaves the current lookups untouched.
        resolved?.let { applyLookups(it) }
    }
}
