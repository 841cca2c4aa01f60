/*
 * Turns pause lifecycle app events into pause events on either the face or the NFC authenticator's
 * state machine, sending one only when the event carries an Android Activity.
 */
package com.quavalia.core.data

import android.app.Activity
import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector
import com.quavalia.core.data.NfcAuthenticatorImpl.Event

/**
 * A collector that delegates to the [FaceAuthenticatorImpl] for processing AppEvent.ActivityLifecycleEventPause events.
 */
private class PauseEventCollector(val impl: FaceAuthenticatorImpl) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Throws ClassCastException for any other AppEvent, so upstream must pass only pause
        // events, as PauseEventFilterCollector does.
        val onPauseEvent = value as AppEvent.ActivityLifecycleEventPause
        val activity = onPauseEvent.activity
        if (activity is Activity) {
            impl.mStateMachine.transition(
                FaceAuthenticatorImpl.Event.OnActivityLifecyclePause(
                    activity
                )
            )
        }
    }
}

internal class NfcPauseEventCollector(
    private val authenticator: NfcAuthenticatorImpl
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        val activity = (value as AppEvent.ActivityLifecycleEventPause).activity
        if (activity is Activity) authenticator.apply {
            // Here Event is the imported NFC authenticator event type, not the face one.
            mStateMachine.transition(
                Event.OnActivityLifecyclePause(activity)
            )
        }
    }
}
