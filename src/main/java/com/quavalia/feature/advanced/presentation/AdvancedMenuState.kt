package com.quavalia.feature.advanced.presentation

/** State for the advanced menu button. */
data class AdvancedMenuState(
    /** Indicates if the menu is available for interaction. */
    val isMenuAvailable: Boolean = true,
    /** Indicates if the menu is locked with a PIN. */
    val isMenuLocked: Boolean = false,
    /** The PIN required to unlock the advanced menu. */
    val menuPin: String = "",
    /** Indicates if the prompt to enter the advanced menu PIN is open. */
    val isPinPromptOpen: Boolean = false,
    /** Indicates if the development sub-menu is available. */
    val isDevelopmentOptionsAvailable: Boolean = false,
    /** Indicates if the bluetooth sub-menu is available. */
    val isBluetoothOptionsAvailable: Boolean = false,
    /** Indicates if the weighing sub-menu is available. */
    val isWeighingOptionsAvailable: Boolean = false,
)
