/*
 * Presentation-side failure kinds shown to the user; toAutomaticUpdateError never produces
 * VerificationFailed, so that case must come from some other mapping, while the other seven each
 * match one install reason.
 */
package com.quavalia.feature.updates.presentation

sealed interface AutomaticUpdateError {
    data object InvalidPackage : AutomaticUpdateError
    data object VerificationFailed : AutomaticUpdateError
    data object StorageFull : AutomaticUpdateError
    data object InstallationAborted : AutomaticUpdateError
    data object InstallationBlocked : AutomaticUpdateError
    data object InstallationConflict : AutomaticUpdateError
    data object InstallationIncompatible : AutomaticUpdateError
    data object UnknownError : AutomaticUpdateError
}
