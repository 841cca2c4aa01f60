package com.quavalia.feature.home.presentation.homescreen

// ─────────────────────────────────────────────────────────────────────────────
// Events  (one-shot)
// ─────────────────────────────────────────────────────────────────────────────
sealed interface HomeScreenEvent {
    /**
     * Neither clock event carries a payload, so a collector learns only success or failure, never
     * the mode or cause.
     */
    data object OnClockSuccess : HomeScreenEvent

    data object OnClockFailure : HomeScreenEvent

    /** The weight is ready. */
    data object OnWeightReady : HomeScreenEvent

    /** The weight limit alarm fired. */
    data object OnWeightAlarm : HomeScreenEvent
}
