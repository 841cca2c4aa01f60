package com.quavalia.feature.updates.presentation

/**
 * UI state for the automatic updates screen.
 */
data class AutomaticUpdatesScreenState(
    val processState: AutomaticUpdatesProcessState = AutomaticUpdatesProcessState.CheckingForUpdates,
    val hasAvailableUpdate: Boolean = false,
    val isMandatory: Boolean = false,
    val updateVersion: String? = null,
    val downloadProgress: Float = 0f,
)
