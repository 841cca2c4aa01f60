/*
 * Suspending function object that ignores its scope argument and returns what the authenticator's
 * employee repository yields for the stored id, possibly null.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.employee.Employee
import kotlinx.coroutines.CoroutineScope

class EmployeeLookup(private val impl: FaceAuthenticatorImpl, val employeeId: String) : suspend (CoroutineScope) -> Employee? {
    override suspend operator fun invoke(scope: CoroutineScope): Employee? {
        return impl.employeeRepository.getById(employeeId)
	}
}
