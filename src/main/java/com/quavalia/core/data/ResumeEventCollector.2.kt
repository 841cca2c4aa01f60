package com.quavalia.core.data

import android.app.Activity
import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ResumeEventCollector(
    private val authenticator: NfcAuthenticatorImpl
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Only ActivityLifecycleEventResume may reach here; any other event makes this cast throw.
        val activity = (value as AppEvent.ActivityLifecycleEventResume).activity
        // Null or non-Activity values are dropped without a transition.
        if (activity is Activity) authenticator.apply {
            mStateMachine.transition(
                Event.OnActivityLifecycleResume(activity)
            )
        }
    }
}
