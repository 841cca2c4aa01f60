/*
 * Defines the state and actions for the card-scan screen. The state pairs the NFC status with a
 * scan state, and both start in their default states: the NFC status as Available and the scan
 * state as Waiting. Each field read from a card is a labelled row, and a missing value is shown as
 * a placeholder.
 */
package com.quavalia.feature.employees.presentation

import com.quavalia.core.domain.cardscan.NfcStatus

/**
 * What the card scan screen shows: the NFC adapter's status and, when it is available, the scan.
 */
data class CardScanState(
    val nfcStatus: NfcStatus = NfcStatus.Available,
    val scan: CardScanUiState = CardScanUiState.Waiting,
)

/**
 * The scan moves from Waiting to Reading, and then to one of three outcomes: a read card, an
 * unreadable card or a card moved away mid-read.
 */
sealed interface CardScanUiState {
    data object Waiting : CardScanUiState
    data object Reading : CardScanUiState
    data class CardRead(val rows: List<CardRow>) : CardScanUiState
    data object UnreadableCard : CardScanUiState
    data object CardMoved : CardScanUiState
}

/**
 * One labelled value read from a card; a null value shows the placeholder.
 */
data class CardRow(val field: CardField, val value: String?)

enum class CardField { PublicId, EmployeeNumber, FirstName, LastName, Organisation }

/**
 * Actions for the screen's resume and pause events.
 */
sealed interface CardScanAction {
    data object OnResume : CardScanAction
    data object OnPause : CardScanAction
}

/**
 * The value itself, or [placeholder] when the card had none.
 */
internal fun String?.displayValue(placeholder: String): String = this ?: placeholder
