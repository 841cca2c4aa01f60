package com.quavalia.core.data.clocking.nfc

import android.nfc.TagLostException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Run [verify] (touch the card), map any failure to
 * [NfcAuthenticatorVerifyResult.InvalidTag], and log. Cancellation is rethrown and does NOT
 * become an InvalidTag.
 */
internal suspend fun safeNfcVerify(
    timestamp: ZonedDateTime,
    verify: suspend () -> NfcAuthenticatorVerifyResult,
): NfcAuthenticatorVerifyResult {
    return try {
        verify()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.e(e, "NFC tag verification failed")
        NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
    }
}

/**
 * Whether [e] is the kind of failure thrown when touching a tag that is no longer
 * reachable: a [SecurityException] or a [TagLostException].
 */
internal fun isStaleNfcTagException(e: Throwable): Boolean = e is SecurityException || e is TagLostException

/**
 * Close an NFC transceiver / NDEF handle, swallowing any [Exception] thrown by [close].
 */
internal fun closeNfcQuietly(close: () -> Unit) {
    try {
        close()
    } catch (e: Exception) {
        // Teardown is best-effort.
    }
}
