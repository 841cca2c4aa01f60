/*
 * Outcome of one card scan: Ok carries data, ReadFailed a reason, the other two nothing.
 */
package com.quavalia.core.domain.cardscan

sealed interface CardScanResult {
    data class Ok(val data: CardScanData) : CardScanResult
    data class ReadFailed(val reason: String) : CardScanResult
    data object TagRemoved : CardScanResult
    data object NotDdConnect : CardScanResult
}
