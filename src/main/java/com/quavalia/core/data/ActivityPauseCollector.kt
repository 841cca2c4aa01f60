package com.quavalia.core.data

import android.app.Activity
import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

// Passes the paused activity on to the state machine of the outer `NfcAuthenticatorImpl`.
internal class ActivityPauseCollector(private val impl: NfcAuthenticatorImpl) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Unchecked cast: any other event type throws ClassCastException, so upstream must deliver
        // only pause events.
        val event = value as AppEvent.ActivityLifecycleEventPause
        val act = event.activity
        // Non-Activity values are dropped silently.
        if (act is Activity) {
            impl.mStateMachine.transition(NfcAuthenticatorImpl.Event.OnActivityLifecyclePause(act))
        }
    }
}
