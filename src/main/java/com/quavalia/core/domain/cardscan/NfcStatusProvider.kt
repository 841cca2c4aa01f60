/*
 * Queried on demand for the current state of the NFC radio.
 */
package com.quavalia.core.domain.cardscan

interface NfcStatusProvider {
    fun currentStatus(): NfcStatus
}
