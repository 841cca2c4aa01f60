/*
 * One-shot outcomes ActivationViewModel sends the screen; ProvisionedRestartRequired follows DD
 * Connect or managed V2 provisioning.
 */
package com.quavalia.feature.activation.presentation.activation

import com.quavalia.core.presentation.ui.UiText

sealed interface ActivationEvent {
    data object ActivationSuccess : ActivationEvent
    data class ActivationError(val message: UiText) : ActivationEvent
    data object ProvisionedRestartRequired : ActivationEvent
}
