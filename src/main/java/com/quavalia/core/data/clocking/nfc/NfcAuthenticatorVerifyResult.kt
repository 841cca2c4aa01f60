/*
 * Possible outcomes of one NFC verification; every variant except Processing carries a timestamp,
 * and only Success carries the matched Employee.
 */
package com.quavalia.core.data.clocking.nfc

import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

sealed interface NfcAuthenticatorVerifyResult {
    data class UnknownEmployee(val timestamp: ZonedDateTime) : NfcAuthenticatorVerifyResult
    data class Success(val employee: Employee, val timestamp: ZonedDateTime) :
        NfcAuthenticatorVerifyResult

    data class InvalidTag(val timestamp: ZonedDateTime) : NfcAuthenticatorVerifyResult
    data object Processing : NfcAuthenticatorVerifyResult
}
