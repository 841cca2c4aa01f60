package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockDirection
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * [FlowCollector] that observes the access control setting and syncs the
 * enforce-access-control flag and last clock directions into
 * [ClockingWorkflowConfiguration].
 */
class AccessControlSettingCollector(
    private val service: ClockingServiceImpl
) : FlowCollector<Boolean> {
    override suspend fun emit(enforceAccessControl: Boolean) {
        // Every emission overwrites both remembered directions, discarding any saved when leaving
        // a mode. They become In when access control is enforced and Auto otherwise.
        service.mWorkflowConfiguration.update {
            it.copy(
                enforceAccessControl = enforceAccessControl,
                lastAttendanceDirection = if (enforceAccessControl) ClockDirection.In
                                          else ClockDirection.Auto,
                lastJobCostingDirection = if (enforceAccessControl) ClockDirection.In
                                          else ClockDirection.Auto,
            )
        }
    }
}
