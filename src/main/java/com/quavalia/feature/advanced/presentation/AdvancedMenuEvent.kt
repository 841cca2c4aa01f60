package com.quavalia.feature.advanced.presentation

/** One-off events for the advanced menu button. */
sealed interface AdvancedMenuEvent {
    /** Event to navigate to the advanced settings. */
    data object OnNavigateToAdvancedSettings : AdvancedMenuEvent

    /** Event to display an error that the incorrect PIN was entered. */
    data object OnPinEntryIncorrect : AdvancedMenuEvent
}
