/*
 * Forwards the chosen ClockMode to the handler as a ModeSelected action.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockMode

private suspend fun dispatchModeSelected(
  onAction: suspend (HomeScreenAction) -> Unit,
  mode: ClockMode,
) {
  onAction(HomeScreenAction.ModeSelected(mode))
}
