/*
 * Turns resume lifecycle app events into resume events on either the face or the NFC
 * authenticator's state machine, sending one only when the event carries an Android Activity.
 */
package com.quavalia.core.data

import android.app.Activity
import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector
import com.quavalia.core.data.NfcAuthenticatorImpl.Event

/**
 * A collector that delegates to the [FaceAuthenticatorImpl] for processing AppEvent.ActivityLifecycleEventResume events.
 */
private class ResumeEventCollector(val impl: FaceAuthenticatorImpl) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Throws ClassCastException for any other AppEvent, so upstream must pass only resume
        // events, as ResumeEventFilterCollector does.
        val onResumeEvent = value as AppEvent.ActivityLifecycleEventResume
        val activity = onResumeEvent.activity
        // A non-Activity value is dropped with no transition.
        if (activity is Activity) {
            impl.mStateMachine.transition(
                FaceAuthenticatorImpl.Event.OnActivityLifecycleResume(
                    activity
                )
            )
        }
    }
}

internal class NfcResumeEventCollector(
    private val authenticator: NfcAuthenticatorImpl
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        val activity = (value as AppEvent.ActivityLifecycleEventResume).activity
        if (activity is Activity) authenticator.apply {
            mStateMachine.transition(
                Event.OnActivityLifecycleResume(activity)
            )
        }
    }
}
