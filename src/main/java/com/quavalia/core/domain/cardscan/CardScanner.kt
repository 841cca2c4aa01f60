package com.quavalia.core.domain.cardscan

import kotlinx.coroutines.flow.SharedFlow

/**
 * Source of card-scan events.
 */
interface CardScanner {
    /**
     * Unlike a StateFlow, a SharedFlow keeps no current value, so replay depends on the
     * implementation.
     */
    val events: SharedFlow<ScanEvent>

    /**
     * Whether the scanner is in scan mode.
     */
    val isScanMode: Boolean

    fun setScanMode(enabled: Boolean)
}
