/*
 * Shows gross, tare and net weight readings from a view model's state, each in a row with a label
 * on the left and a coloured value badge on the right. The root composable gets the view model
 * from Koin and passes its state and a fixed action callback to a stateless screen. The screen
 * also reports lifecycle changes back to the view model as enter and leave actions. The preview
 * renders the stateless screen with a default state and no-op callbacks, so no view model is
 * needed.
 */
package com.quavalia.weight_readings.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.koin.compose.viewmodel.koinViewModel

import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenDark
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenDarker
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenLight
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.feature.weight_readings.presentation.R

@Composable
fun WeightReadingsScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: WeightReadingsScreenViewModel = koinViewModel()
) {
    val state = viewModel.state
    // Keyed on the view model, so the same function reference is passed on each recomposition and
    // is only rebuilt if a different view model instance is supplied.
    val onAction = remember(viewModel) { viewModel::onAction }

    WeightReadingsScreen(
        onNavigateBack = onNavigateBack,
        state = state,
        onAction = onAction
    )
}

@Composable
private fun WeightReadingsScreen(
    onNavigateBack: () -> Unit,
    state: WeightReadingsScreenState,
    onAction: (WeightReadingsScreenAction) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Tell the view model when the screen becomes visible or goes away
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Three events map to one action, so the view model may get several LifecycleEnter
                // actions in a row. For example, a newly added observer on a resumed lifecycle is
                // sent ON_CREATE, ON_START and ON_RESUME, which gives three actions.
                Lifecycle.Event.ON_CREATE,
                Lifecycle.Event.ON_START,
                Lifecycle.Event.ON_RESUME -> onAction(WeightReadingsScreenAction.LifecycleEnter)
                // Likewise, leaving the screen fully (pause, stop, destroy) sends LifecycleLeave
                // up to three times. ON_ANY and any other event fall to the no-op branch.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                Lifecycle.Event.ON_DESTROY -> onAction(WeightReadingsScreenAction.LifecycleLeave)
                else -> Unit
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here stops a disposed screen from sending actions to the view
        // model.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    RCScaffold(
        title = stringResource(R.string.weight_readings_screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.FixedColumn
    ) {
        WeightDisplay(
            title = "GROSS",
            value = state.grossWeight,
            color = RemoteClockingGreenLight
        )
        WeightDisplay(
            title = "TARE",
            value = state.tareWeight,
            color = RemoteClockingGreenDark
        )
        WeightDisplay(
            title = "NET",
            value = state.netWeight,
            color = RemoteClockingGreenDarker
        )
    }
}

@Composable
private fun WeightDisplay(
    title: String,
    value: Double,
    color: Color = MaterialTheme.colorScheme.primary
) {
    // SpaceBetween pushes the label to the start and the value badge to the end of the full-width
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge
        )
        // Modifier order matters here: clip comes before background so the fill gets rounded
        // corners, and the padding is applied inside the coloured area.
        Text(
            text = value.formatAsWeight(),
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(color)
                .padding(Spacing.medium),
            style = MaterialTheme.typography.headlineLarge,
            color = RemoteClockingWhite
        )
    }
}

@Preview
@Composable
private fun WeightReadingsScreenPreview() {
    RemoteClockingTheme {
        // The screen is stateless, so the preview can use the default WeightReadingsScreenState
        // and empty lambdas without building a view model.
        WeightReadingsScreen(
            onNavigateBack = {},
            state = WeightReadingsScreenState(),
            onAction = {}
        )
    }
}
