/*
 * Busy flags: isActivating gates scanned payloads, isActivatingMDM covers managed provisioning.
 */
package com.quavalia.feature.activation.presentation.activation

data class ActivationState(
    val isActivating: Boolean = false,
    val isActivatingMDM: Boolean = false
)
