package com.quavalia.feature.updates.presentation

/**
 * Holds the presentational update state required by the automatic update prompt UIs.
 */
data class AutomaticUpdateState(
    val processState: AutomaticUpdateProcessState = AutomaticUpdateProcessState.CheckingForUpdate,
    val hasAvailableUpdate: Boolean = false,
    val isMandatory: Boolean = false,
    val isConfirmationPromptOpen: Boolean = false,
    val isMeteredAdvisoryOpen: Boolean = false,
    val meteredBlockedVersion: String? = null,
    val updateVersion: String = "",
    val downloadProgress: Float = 0f,
    val currentVersionString: String = "",
    val currentVersionCode: Long = 0L
)
