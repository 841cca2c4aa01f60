/*
 * Defines the closed set of intents the home screen can send, grouped by module lifecycle, flash
 * and camera, clock mode, quantity, lookup, weighing, clocking and face verification. Because the
 * interface is sealed, a `when` over it can be exhaustive, so adding a subtype makes every such
 * `when` handle it. Most entries are payload-free data objects. Six data classes carry a mode,
 * quantity, lookup, search event or camera frame.
 */
package com.quavalia.feature.home.presentation.homescreen

import android.graphics.Bitmap
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.lookup.Lookup

// ─────────────────────────────────────────────────────────────────────────────
// Actions  (MVI — Intent)
// ─────────────────────────────────────────────────────────────────────────────
sealed interface HomeScreenAction {
    // ── Module ────────────────────────────────────────────────────────────────
    data object OnEnter : HomeScreenAction
    data object OnLeave : HomeScreenAction

    // ── Flash ─────────────────────────────────────────────────────────────────
    data object ToggleFlash : HomeScreenAction

    /**
     * Toggles carry no target value, so the new state can only be derived from the current one.
     */
    data object ToggleCameraDirection : HomeScreenAction

    // ── Mode ──────────────────────────────────────────────────────────────────
    data class ModeSelected(val mode: ClockMode) : HomeScreenAction

    data object ToggleModeSelectDialog : HomeScreenAction
    data object ToggleFaceVerificationContext : HomeScreenAction

    // ── Weight ────────────────────────────────────────────────────────────────
    /** A new expected quantity was entered. */
    data class CurrentQuantityChanged(val quantity: Double) : HomeScreenAction

    // ── Lookup ────────────────────────────────────────────────────────────────
    data class LookupSelected(val lookup: Lookup) : HomeScreenAction

    /**
     * Same payload as LookupSelected, but a separate type so a handler can tell an automatic
     * choice from a user's pick.
     */
    data class LookupAutoSelected(val lookup: Lookup) : HomeScreenAction

    /**
     * Wraps a LookupSearchEvent rather than raw text, so one action covers every search change.
     */
    data class LookupSearchValueUpdated(
        val event: LookupSearchEvent,
    ) : HomeScreenAction

    // ── Weight ────────────────────────────────────────────────────────────────
    /** Cancels the current weighing attempt. */
    data object CancelWeighingAttempt : HomeScreenAction

    data object AcceptWeightLimitAlarm : HomeScreenAction

    // ── Clock ─────────────────────────────────────────────────────────────────
    /** Clock-in. */
    data object ClockIn : HomeScreenAction

    /** Clock-out. */
    data object ClockOut : HomeScreenAction

    /** Clock-in or clock-out, chosen automatically. */
    data object ClockInOutAuto : HomeScreenAction

    /** Clock mark triggered by a scan. */
    data object ClockMark : HomeScreenAction

    /**
     * One action per camera frame. As a data class, its equals and hashCode include the Bitmap.
     */
    data class ProcessFaceVerificationFrame(
        val frame: Bitmap,
    ) : HomeScreenAction

    // ── Face verification lifecycle ───────────────────────────────────────────
    /** Opens the face verification. */
    data object TriggerFaceVerification : HomeScreenAction

    /** Closes the face verification. */
    data object CancelFaceVerification : HomeScreenAction
}
