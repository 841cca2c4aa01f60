/*
 * Maps each emitted id to an employee authentication method and writes it to the shared workflow
 * config as the unit authentication method.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod

import kotlinx.coroutines.flow.FlowCollector

internal class SecondaryAuthenticationMethodCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<Int> {
    override suspend fun emit(secondaryAuthenticationMethodId: Int) {
        // The conversion happens before the loop, so a failed compare-and-set repeats only the
        // copy, never the mapping.
        val secondaryAuthenticationMethod = secondaryAuthenticationMethodId.toEmployeeAuthenticationMethod()
        val configReference = clockingService.mWorkflowConfig
        // Retrying keeps concurrent changes to other config fields; only unitAuthenticationMethod
        // is replaced.
        do {
            val config = configReference.get()
        } while (
            !configReference.compareAndSet(
                config,
                config.copy(
                    unitAuthenticationMethod = secondaryAuthenticationMethod,
                ),
            )
        )
    }
}
