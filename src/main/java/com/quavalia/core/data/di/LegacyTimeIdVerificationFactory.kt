/*
 * Builds the legacy time-ID verification for Koin, passing it the employee repository resolved
 * from the scope.
 */
package com.quavalia.core.data.di

import com.quavalia.core.data.clocking.nfc.LegacyTimeIdVerification
import com.quavalia.core.domain.employee.EmployeeRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val legacyTimeIdVerificationFactory: Scope.(ParametersHolder) -> LegacyTimeIdVerification = {
    LegacyTimeIdVerification(
        get<EmployeeRepository>(),
    )
}
