/*
 * Wraps the chosen ClockMode in ModeSelected and forwards it to the suspending handler, awaiting
 * completion.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockMode

suspend fun selectMode(onAction: suspend (HomeScreenAction) -> Unit, mode: ClockMode) {
    onAction(HomeScreenAction.ModeSelected(mode))
}
