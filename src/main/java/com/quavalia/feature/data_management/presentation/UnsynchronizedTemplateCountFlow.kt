/*
 * Feeds the employee auth repository's unsynchronized template count into
 * UnsynchronizedTemplateCountCollector, running the upstream on IO; suspends until the flow ends
 * or is cancelled.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun collectUnsynchronizedTemplateCount(
    employeeAuthRepository: EmployeeAuthRepository,
    viewModel: DataManagementScreenViewModel,
) {
    employeeAuthRepository.getUnsynchronizedTemplateCount()
        .flowOn(Dispatchers.IO)
        .collect(UnsynchronizedTemplateCountCollector(viewModel))
}
