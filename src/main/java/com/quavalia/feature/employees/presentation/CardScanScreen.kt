/*
 * Shows the state of an NFC card scan and, once a card has been read, its fields as label and
 * value pairs. CardScanScreenRoot gets the view model from Koin, turns lifecycle events into
 * resume and pause actions for it, and passes its state to CardScanScreen, which only renders.
 * CardScanScreen checks NFC availability first and reaches ScanContent only when NFC is Available.
 * ScanContent then chooses what to draw from the scan sub-state. The preview calls CardScanScreen
 * with a fixed state and no view model.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.domain.cardscan.NfcStatus
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import kotlinx.collections.immutable.persistentListOf
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun CardScanScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: CardScanViewModel = koinViewModel(),
) {
    val lifecycleOwner = LocalLifecycleOwner.current

    // Scanning only runs while the screen is resumed; it is paused again when the effect leaves.
    DisposableEffect(lifecycleOwner) {
        // ON_PAUSE and ON_STOP both send OnPause, so the view model can get OnPause twice in a row
        // when the screen goes to the background. Every other event, such as ON_CREATE or
        // ON_START, is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onAction(CardScanAction.OnResume)
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP ->
                    viewModel.onAction(CardScanAction.OnPause)
                else -> Unit
            }
        }
        // A lifecycle observer added late is replayed the events up to the current state, so a
        // screen that is already resumed sends OnResume at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // The observer is removed before the pause is sent. When the effect restarts for a new
            // lifecycleOwner, the old owner stops sending events and scanning is paused before the
            // new observer is added.
            viewModel.onAction(CardScanAction.OnPause)
        }
    }

    // Only the state and the back callback are passed down, so CardScanScreen needs no view model.
    CardScanScreen(state = viewModel.state, onNavigateBack = onNavigateBack)
}

@Composable
internal fun CardScanScreen(
    state: CardScanState,
    onNavigateBack: () -> Unit,
) {
    RCScaffold(
        title = stringResource(R.string.card_scan_screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.ScrollableColumn,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This when covers every case, so a new NfcStatus value fails to compile until it has
            // a branch here.
            when (state.nfcStatus) {
                NfcStatus.NotAvailable ->
                    CenteredText(stringResource(R.string.card_scan_nfc_not_available))
                NfcStatus.TurnedOff ->
                    CenteredText(stringResource(R.string.card_scan_nfc_turned_off))
                NfcStatus.Available ->
                    ScanContent(scan = state.scan)
            }
        }
    }
}

@Composable
private fun ScanContent(scan: CardScanUiState) {
    when (scan) {
        CardScanUiState.Waiting -> {
            CenteredText(stringResource(R.string.card_scan_prompt))
        }

        // Reading shows a spinner above the same prompt that Waiting shows.
        CardScanUiState.Reading -> {
            CircularProgressIndicator()
            CenteredText(stringResource(R.string.card_scan_prompt))
        }

        is CardScanUiState.CardRead -> {
            // The placeholder string is resolved once and passed to the displayValue call of every
            // row.
            val placeholder = stringResource(R.string.card_scan_empty_value)
            // Rows are drawn in list order. Each row is a left-aligned column with the label over
            // the value, unlike the centred text around it.
            scan.rows.forEach { row ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = row.field.label(),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = row.value.displayValue(placeholder),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            // The prompt is shown again below the rows of the read card.
            CenteredText(stringResource(R.string.card_scan_prompt))
        }

        // UnreadableCard and CardMoved show only a message and no rows.
        CardScanUiState.UnreadableCard ->
            CenteredText(stringResource(R.string.card_scan_unreadable_card))
        CardScanUiState.CardMoved ->
            CenteredText(stringResource(R.string.card_scan_card_moved))
    }
}

/**
 * The text fills the full width, so TextAlign.Center centres it across the column and not just
 * within the text's own width.
 */
@Composable
private fun CenteredText(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Each CardField maps to its own string resource. Because this when covers every case, a new field
 * fails to compile until it has a label.
 */
@Composable
private fun CardField.label(): String =
    when (this) {
        CardField.PublicId -> stringResource(R.string.card_scan_label_public_id)
        CardField.EmployeeNumber -> stringResource(R.string.card_scan_label_employee_number)
        CardField.FirstName -> stringResource(R.string.card_scan_label_first_name)
        CardField.LastName -> stringResource(R.string.card_scan_label_last_name)
        CardField.Organisation -> stringResource(R.string.card_scan_label_organisation)
    }

/**
 * The preview renders the CardRead case with all five fields filled.
 */
@Preview(showBackground = true)
@Composable
private fun CardScanScreenCardReadPreview() {
    RemoteClockingTheme {
        CardScanScreen(
            state = CardScanState(
                scan = CardScanUiState.CardRead(
                    rows = persistentListOf(
                        CardRow(CardField.PublicId, "9f3c2a1b-7d44-4f6e-9a1c-8b5d0e6f7a21"),
                        CardRow(CardField.EmployeeNumber, "E-10414"),
                        CardRow(CardField.FirstName, "Jane"),
                        CardRow(CardField.LastName, "Doe"),
                        CardRow(CardField.Organisation, "Example Organisation"),
                    ),
                ),
            ),
            onNavigateBack = {},
        )
    }
}
