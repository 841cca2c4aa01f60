package com.quavalia.feature.employees.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavalia.core.domain.cardscan.CardScanData
import com.quavalia.core.domain.cardscan.CardScanResult
import com.quavalia.core.domain.cardscan.CardScanner
import com.quavalia.core.domain.cardscan.NfcStatusProvider
import com.quavalia.core.domain.cardscan.ScanEvent

import kotlinx.coroutines.launch

/**
 * ViewModel for the card scan screen.
 *
 * Owns the [CardScanState]:
 *
 * **Resuming** ([CardScanAction.OnResume]):
 *  - Updates [CardScanState.nfcStatus] from the [NfcStatusProvider].
 *  - Enables scan mode on the [CardScanner].
 *
 * **Pausing** ([CardScanAction.OnPause]) and on [onCleared]:
 *  - Disables scan mode on the [CardScanner].
 *
 * **ScanEvent collection** (from the [CardScanner] flow):
 *  - [ScanEvent.Reading] → [CardScanUiState.Reading]
 *  - [ScanEvent.Result] with [CardScanResult.Ok] → [CardScanUiState.CardRead] with card data
 *  - [ScanEvent.Result] with [CardScanResult.TagRemoved] → [CardScanUiState.CardMoved]
 *  - [ScanEvent.Result] with any other result → [CardScanUiState.UnreadableCard]
 */
class CardScanViewModel(
    private val cardScanner: CardScanner,
    private val nfcStatusProvider: NfcStatusProvider,
) : ViewModel() {

    var state by mutableStateOf(CardScanState())
        private set

    init {
        // Collection runs until the ViewModel is cleared, not just while resumed, so events after
        // OnPause still update the state.
        viewModelScope.launch {
            cardScanner.events.collect { event ->
                state = state.copy(scan = event.toUiState())
            }
        }
    }

    fun onAction(action: CardScanAction) {
        when (action) {
            CardScanAction.OnResume -> {
                // Re-read on every resume so a change made while paused is picked up.
                state = state.copy(nfcStatus = nfcStatusProvider.currentStatus())
                cardScanner.setScanMode(true)
            }
            // Leaves nfcStatus and uiState as they were.
            CardScanAction.OnPause -> cardScanner.setScanMode(false)
        }
    }

    override fun onCleared() {
        cardScanner.setScanMode(false)
    }
}

private fun ScanEvent.toUiState(): CardScanUiState = when (this) {
    ScanEvent.Reading -> CardScanUiState.Reading
    is ScanEvent.Result -> when (result) {
        is CardScanResult.Ok       -> CardScanUiState.CardRead(toRows(result.data))
        // Both of these results collapse into one unreadable-card state. Because this `when` is an
        // expression with no else branch, a new result type must be mapped here before it
        // compiles.
        CardScanResult.NotDdConnect,
        is CardScanResult.ReadFailed -> CardScanUiState.UnreadableCard
        CardScanResult.TagRemoved  -> CardScanUiState.CardMoved
    }
}

/**
 * Always five rows in this fixed order, even when a field has no value.
 */
private fun toRows(data: CardScanData): List<CardRow> = listOf(
    CardRow(CardField.PublicId,       data.publicId.orNullIfEmpty()),
    CardRow(CardField.EmployeeNumber, data.employeeNumber.orNullIfEmpty()),
    CardRow(CardField.FirstName,      data.firstName.orNullIfEmpty()),
    CardRow(CardField.LastName,       data.lastName.orNullIfEmpty()),
    CardRow(CardField.Organisation,   data.orgName.orNullIfEmpty()),
)

/**
 * Null and empty strings both become null, so a blank field and an absent field look the same to
 * the rows.
 */
private fun String?.orNullIfEmpty(): String? = takeUnless { it.isNullOrEmpty() }
