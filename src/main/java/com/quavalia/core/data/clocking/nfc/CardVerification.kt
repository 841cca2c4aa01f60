package com.quavalia.core.data.clocking.nfc

import java.time.ZonedDateTime

/**
 * Verifies an [NfcCard] for clocking.
 */
interface CardVerification {
    /**
     * Being suspend, this is callable only from a coroutine or another suspend function.
     */
    suspend fun verify(card: NfcCard, timestamp: ZonedDateTime): NfcAuthenticatorVerifyResult
}
