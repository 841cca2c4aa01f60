/*
 * Actions for the advanced menu: opening it, trying a PIN unlock, or cancelling.
 */
package com.quavalia.feature.advanced.presentation

sealed interface AdvancedMenuAction {
    data object OpenAdvancedMenu : AdvancedMenuAction
    data class AttemptUnlock(val pin: String) : AdvancedMenuAction
    data object CancelUnlock : AdvancedMenuAction
}
