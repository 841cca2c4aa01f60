package com.quavalia.feature.activation.presentation.deprovision

/**
 * Defaults describe an idle screen: dialog closed, no work running, no unsynced items.
 */
data class DeProvisionState(
    val unsyncedCount: Int = 0,
    /**
     * Whether the confirmation dialog is currently open.
     */
    val isConfirmDialogOpen: Boolean = false,
    /**
     * True while de-provisioning is in progress.
     */
    val isWorking: Boolean = false,
)
