package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.settings.SettingId

class OperationModeSwapAction(private val model: HomeScreenViewModel) {

    /**
     * Reads the default operation mode setting on every call, so swapMode gets the currently
     * stored value.
     */
    suspend operator fun invoke ()
    {
        // Falls back to mode 0 when the setting holds no integer value
        val mode = (model.settingRepository
            .getSetting(SettingId.DefaultOperationMode)
            .valueAsInt ?: 0).toClockMode()
        model.clockingService.swapMode(mode)
    }
}
