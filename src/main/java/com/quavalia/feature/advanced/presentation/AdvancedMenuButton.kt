package com.quavalia.feature.advanced.presentation

import android.widget.Toast
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.core.presentation.ui.PinEntrySheet
import org.koin.androidx.compose.koinViewModel

/**
 * Binds the view model to the stateless AdvancedMenuButton.
 */
@Composable
fun AdvancedMenuButtonRoot(
    viewModel: AdvancedMenuViewModel = koinViewModel(),
    onNavigate: () -> Unit,
) {
    // Collect one-off events for navigation and PIN errors
    val context = LocalContext.current
    com.quavalia.core.presentation.ui.ObserveAsEvents(viewModel.events) {
        // Matching a sealed interface means a new AdvancedMenuEvent will not compile until it gets
        // a branch here.
        when (it) {
            AdvancedMenuEvent.OnNavigateToAdvancedSettings -> onNavigate()
            // The toast uses the composition's context captured above, so it shows on the current
            // screen.
            AdvancedMenuEvent.OnPinEntryIncorrect ->
                Toast
                    .makeText(context, context.getString(R.string.incorrect_pin), Toast.LENGTH_SHORT)
                    .show()
        }
    }

    val state = viewModel.state
    AdvancedMenuButton(
        state = state,
        onAction = viewModel::onAction,
    )
}

/**
 * Button used to open the advanced menu (including development options, bluetooth
 * settings, etc.). Optionally requests a PIN first.
 *
 * @param state UI state.
 * @param onAction Intent event sink.
 */
@Composable
fun AdvancedMenuButton(
    state: AdvancedMenuState,
    onAction: (AdvancedMenuAction) -> Unit,
) {
    // Display PIN entry prompt if it is open
    PinEntrySheet(
        isOpen = state.isPinPromptOpen,
        onDismiss = { onAction(AdvancedMenuAction.CancelUnlock) },
        onPinEntryCompleted = { pin -> onAction(AdvancedMenuAction.AttemptUnlock(pin)) },
    )

    // The click always sends OpenAdvancedMenu, even when locked; any PIN prompt opens only through
    // state.isPinPromptOpen.
    FilledTonalIconButton(
        onClick = { onAction(AdvancedMenuAction.OpenAdvancedMenu) },
        enabled = state.isMenuAvailable,
    ) {
        // TODO: Menu icon
    }
}
