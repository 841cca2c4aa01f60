/*
 * Maps each emitted id to an employee authentication method and stores it as the config's time
 * authentication method.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod

import kotlinx.coroutines.flow.FlowCollector

internal class AuthenticationMethodCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<Int> {
    override suspend fun emit(authenticationMethodId: Int) {
        // The mapping runs once, outside the retry loop, so a retry repeats only the copy and
        // compare-and-set.
        val authenticationMethod = authenticationMethodId.toEmployeeAuthenticationMethod()
        val configReference = clockingService.mWorkflowConfig
        do {
            val config = configReference.get()
        } while (
            !configReference.compareAndSet(
                config,
                config.copy(timeAuthenticationMethod = authenticationMethod),
            )
        )
    }
}
