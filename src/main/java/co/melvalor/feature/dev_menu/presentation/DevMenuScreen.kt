/*
 * Builds the developer menu screen, which opens a dialog for generating clock records. The root
 * gets its view model from Koin and passes the view model's state and action handler down to a
 * stateless screen. The dialog and the button report user input only as DevMenuAction values, and
 * the view model decides what changes in state.
 */
package co.melvalor.feature.dev_menu.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.feature.dev_menu.presentation.R
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun DevMenuScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: DevMenuScreenViewModel = koinViewModel()
){

    val state = viewModel.state



    DevMenuScreen(
        state = state,
        onAction = viewModel::onAction,
        onNavigateBack = onNavigateBack
    )
}

@Composable
private fun DevMenuScreen(
    state: DevMenuScreenState,
    onAction: (DevMenuAction) -> Unit,
    onNavigateBack: () -> Unit
){

    // The dialog exists only while this flag is true, so its visibility is driven by state rather
    // than by local UI memory.
    if (state.isGenerateClockDataDialogOpen) {
        GenerateClockDataDialog(
            state = state.generateClockData,
            onDismiss = { onAction(DevMenuAction.CloseGenerateClockRecordsOptions) },
            onApply = { onAction(DevMenuAction.BeginGeneratingClockData(it)) }
        )
    }


    RCScaffold(
        title = stringResource(R.string.dev_menu_screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.ScrollableColumn
    ) {

        // The button only sends OpenGenerateClockRecordsOptions, and the dialog appears once the
        // state flag above turns true.
        RCActionButton(
            text = "Generate Clock Records",
            onClick = { onAction(DevMenuAction.OpenGenerateClockRecordsOptions) }
        )

    }



}
