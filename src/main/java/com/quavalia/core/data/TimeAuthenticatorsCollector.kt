/*
 * Collects the configured authentication method for time-based clocking as an Int. It maps the
 * value through toEmployeeAuthenticationMethod and stores the matching authenticator types in
 * service.mTimeAuthenticators, which IdleTimeClockModeTransition reads when time mode is entered.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorType
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import kotlinx.coroutines.flow.FlowCollector

internal class TimeAuthenticatorsCollector(private val service: EmployeeAuthServiceImpl) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        var list = when (value.toEmployeeAuthenticationMethod()) {
            EmployeeAuthenticationMethod.None -> listOf()
            EmployeeAuthenticationMethod.Face -> listOf(AuthenticatorType.FACE)
            EmployeeAuthenticationMethod.Nfc -> listOf(AuthenticatorType.NFC)
            // NfcOrFace yields both types, with NFC listed first.
            EmployeeAuthenticationMethod.NfcOrFace -> listOf(
                AuthenticatorType.NFC,
                AuthenticatorType.FACE
            )
        }
        // Each emission replaces the whole list. A state already built from the previous list
        // keeps that list.
        service.mTimeAuthenticators = list
    }
}
