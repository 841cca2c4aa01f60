/*
 * Scanner event: either a Reading marker or a wrapped CardScanResult.
 */
package com.quavalia.core.domain.cardscan

sealed interface ScanEvent {
    data class Result(val result: CardScanResult) : ScanEvent
    data object Reading : ScanEvent
}
