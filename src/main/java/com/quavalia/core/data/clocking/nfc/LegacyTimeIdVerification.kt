/*
 * Verifies legacy badges by taking a Time ID from the NDEF message cached on the card and looking
 * the employee up by that ID. extractTimeIdFromCard returns the first non-empty text from a
 * well-known Text record, and it returns an empty string on any failure. parseNdefTextPayload
 * strips the status byte and language code and decodes the rest of the record. verify maps an
 * empty ID to InvalidTag, no match to UnknownEmployee and a match to Success.
 */
package com.quavalia.core.data.clocking.nfc

import android.nfc.NdefRecord

import com.quavalia.core.domain.employee.EmployeeRepository

import java.nio.charset.Charset
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException

import timber.log.Timber

/**
 * [CardVerification] for legacy MIFARE Classic badges carrying a plain
 * Time ID in an NDEF text record, read from the card's cached NDEF message.
 */
class LegacyTimeIdVerification(
    private val employeeRepository: EmployeeRepository
) : CardVerification {

    override suspend fun verify(card: NfcCard, timestamp: ZonedDateTime): NfcAuthenticatorVerifyResult =
        try {
            val timeId = extractTimeIdFromCard(card)
            // An empty string covers every extraction failure: not MIFARE Classic, no cached
            // message, no usable Text record, or an exception.
            if (timeId.isEmpty()) {
                NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
            } else {
                val employee = employeeRepository.getByTimeId(timeId)
                if (employee == null) {
                    NfcAuthenticatorVerifyResult.UnknownEmployee(timestamp)
                } else {
                    NfcAuthenticatorVerifyResult.Success(employee, timestamp)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Legacy Time ID verification failed")
            NfcAuthenticatorVerifyResult.InvalidTag(timestamp)
        }

    // ------------------------------------------------------------------
    // private
    // ------------------------------------------------------------------

    private fun extractTimeIdFromCard(card: NfcCard): String {
        return try {
            // A return inside the try leaves the whole function with "", not just the try.
            if (!card.isMifareClassic()) return ""

            val ndef = card.cachedNdefMessage ?: return ""
            for (record in ndef.records) {
                Timber.d("Checking record $record")
                val isWellKnown = record.tnf == NdefRecord.TNF_WELL_KNOWN
                val isTextRecord = record.type.contentEquals(NdefRecord.RTD_TEXT)

                if (isWellKnown && isTextRecord) {
                    val timeId = parseNdefTextPayload(record.payload)
                    // Records whose text decodes to null or "" are skipped, so a later Text record
                    // can still supply the ID.
                    if (!timeId.isNullOrEmpty()) {
                        return timeId
                    }
                }
            }
            ""
        } catch (e: Exception) {
            Timber.w(e, "Failed to read Time ID from tag")
            ""
        }
    }
}

/**
 * Parses an NDEF Text record payload.
 *
 * NDEF Text record format (RTD_TEXT):
 * - Byte 0: Status byte (bit 7: UTF-16 flag, bits 0-5: language code length)
 * - Bytes 1-n: Language code (ISO/IANA, typically ASCII)
 * - Remaining: Text content (UTF-8 or UTF-16 depending on status bit 7)
 */
internal fun parseNdefTextPayload(payload: ByteArray): String? {
    if (payload.isEmpty()) return null

    // toInt sign-extends a byte such as 0x82 to a negative value, but the masks below only keep
    // the low bits, so the result is unaffected.
    val statusByte = payload[0].toInt()
    val isUtf16 = (statusByte and 0x80) != 0
    // For example, status 0x02 gives a language code length of 2, so the text starts at index 3.
    val languageCodeLength = statusByte and 0x3F

    val textStartIndex = 1 + languageCodeLength
    // If the start equals the size, the result is an empty string, which the caller treats as no
    // Time ID.
    if (textStartIndex > payload.size) return null

    val charset = if (isUtf16) "UTF-16" else "UTF-8"

    return try {
        String(payload, textStartIndex, payload.size - textStartIndex, Charset.forName(charset))
    } catch (e: Exception) {
        Timber.d("Failed to decode NDEF text payload: ${e.message}")
        null
    }
}
