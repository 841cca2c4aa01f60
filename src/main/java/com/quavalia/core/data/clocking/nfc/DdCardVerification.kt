/*
 * Turns an NFC card read into a clocking verification result. verify runs readCard and passes the
 * CardResult to resolve. resolve sends Ok to an employee lookup by publicId, NotDdConnect to the
 * optional fallback verifier, and ReadFailed or TagRemoved to InvalidTag. Any exception other than
 * cancellation, whether from reading, lookup or the fallback, is logged and becomes InvalidTag.
 */
package com.quavalia.core.data.clocking.nfc

import com.quavalia.core.domain.employee.EmployeeRepository

import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

import timber.log.Timber

/**
 * [CardVerification] for MIFARE Classic cards carrying a DD-layout.
 *
 * A tag returning [CardResult.NotDdConnect] is handed to [fallback] when one is
 * configured, instead of failing outright.
 */
class DdCardVerification(
    private val employeeRepository: EmployeeRepository,
    private val readCard: (NfcCard) -> CardResult = { DdCard.read(it) },
    private val fallback: CardVerification? = null
) : CardVerification {

    override suspend fun verify(card: NfcCard, timestamp: ZonedDateTime): NfcAuthenticatorVerifyResult =
        try {
            // The fallback is wrapped in a lambda that captures card and timestamp, so it runs
            // only when the result is NotDdConnect.
            resolve(readCard(card), timestamp, fallback?.let { fb -> suspend { fb.verify(card, timestamp) } })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting an InvalidTag.
            throw e
        } catch (e: Exception) {
            Timber.e(e, "DD card verification failed")
            NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
        }

    // This is public and takes an already-read result, so it can be called without going through
    // readCard.
    suspend fun resolve(
        result: CardResult,
        timestamp: ZonedDateTime,
        fallback: (suspend () -> NfcAuthenticatorVerifyResult)? = null
    ): NfcAuthenticatorVerifyResult =
        when (result) {
            is CardResult.Ok -> resolveEmployee(result.data, timestamp)
            CardResult.NotDdConnect -> invokeFallback(fallback, timestamp)
            is CardResult.ReadFailed,
            CardResult.TagRemoved -> NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
        }

    private suspend fun invokeFallback(
        fallback: (suspend () -> NfcAuthenticatorVerifyResult)?,
        timestamp: ZonedDateTime
    ): NfcAuthenticatorVerifyResult {
        // No fallback configured → NotDdConnect is terminal.
        if (fallback == null) return NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
        return try {
            fallback()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Legacy NFC fallback failed")
            NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
        }
    }

    private suspend fun resolveEmployee(
        data: CardData,
        timestamp: ZonedDateTime
    ): NfcAuthenticatorVerifyResult {
        // A card that read fine but carries no publicId counts as UnknownEmployee, not InvalidTag.
        val publicId = data.publicId
            ?: return NfcAuthenticatorVerifyResult.UnknownEmployee(timestamp)
        val employee = employeeRepository.getById(publicId)
        return if (employee == null) NfcAuthenticatorVerifyResult.UnknownEmployee(timestamp)
        else NfcAuthenticatorVerifyResult.Success(employee, timestamp)
    }
}
