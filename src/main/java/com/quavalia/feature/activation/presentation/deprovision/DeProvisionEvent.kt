package com.quavalia.feature.activation.presentation.deprovision

/**
 * One-shot UI events of the de-provision flow.
 */
sealed interface DeProvisionEvent {
    /**
     * Carries no payload; as a data object it has a single instance.
     */
    data object Deprovisioned : DeProvisionEvent
}
