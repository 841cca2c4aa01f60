package com.quavalia.feature.activation.presentation.deprovision

/**
 * User actions on the de-provision screen.
 */
sealed interface DeProvisionAction {
    /**
     * Data objects, so each action has one instance and prints its name in logs.
     */
    data object Request : DeProvisionAction
    data object Confirm : DeProvisionAction
    data object Dismiss : DeProvisionAction
}
