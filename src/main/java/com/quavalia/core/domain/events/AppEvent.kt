package com.quavalia.core.domain.events

import android.app.Activity

/** Events carried by the [EventBus]. */
sealed interface AppEvent {
    /** Connectivity changed. */
    data class NetworkStateChanged(val isOnline: Boolean) : AppEvent

    /** The backend refused the device; only re-enrolment or a reset unlocks it. */
    data class DeviceLockedOut(val reason: LockoutReason) : AppEvent

    /** A lockout was lifted. */
    data object DeviceUnlocked : AppEvent

    /** The backend deactivated the device. */
    data object DeviceDeactivated : AppEvent

    /** The supervisor asked for a sync while the device is locked. */
    data object UnlockSync : AppEvent

    /** The device came online and may now activate. */
    data object OnlineActivation : AppEvent

    /** A new RC session token was issued. */
    data class SessionTokenRefreshed(val sessionToken: String) : AppEvent

    /** The host activity resumed. */
    data class ActivityLifecycleEventResume(val activity: Activity) : AppEvent

    /** The host activity paused. */
    data class ActivityLifecycleEventPause(val activity: Activity) : AppEvent

    /** Face verification should begin. */
    data object VerifyEmployeeBegin : AppEvent

    /** An activation payload delivered through the debug hooks. */
    data class DebugActivationPayload(val payload: String) : AppEvent
}
