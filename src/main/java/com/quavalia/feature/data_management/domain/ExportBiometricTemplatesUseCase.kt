/*
 * Suspending contract that exports biometric templates, filtered by template type and employee ID,
 * under a root URI string.
 */
package com.quavalia.feature.data_management.domain

import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType

interface ExportBiometricTemplatesUseCase {
	 suspend  fun exportToDestination(context: Any?, rootUri: String, templateTypes: List<AuthenticationTemplateType>, employeeIds: List<String>): String?
}
