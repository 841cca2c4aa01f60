/*
 * Feeds the repository's face template count into FaceTemplateCountCollector, running the upstream
 * on IO; suspends until the flow ends or is cancelled.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun collectFaceTemplateCount(
    employeeAuthRepository: EmployeeAuthRepository,
    viewModel: DataManagementScreenViewModel,
) {
    employeeAuthRepository.getFaceTemplateCount()
        .flowOn(Dispatchers.IO)
        .collect(FaceTemplateCountCollector(viewModel))
}
