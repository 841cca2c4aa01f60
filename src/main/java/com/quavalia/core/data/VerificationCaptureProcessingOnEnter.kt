/*
 * Entry action for the processing state, which only logs the new state and ignores the event that
 * caused entry.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import timber.log.Timber

internal object VerificationCaptureProcessingOnEnter :
    Function2<State.VerificationCaptureProcessing, Event, Unit> {
    override fun invoke(
        state: State.VerificationCaptureProcessing,
        event: Event,
    ) {
        Timber.d("State: $state")
    }
}
