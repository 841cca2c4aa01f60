/*
 * Mutable employee-ID and template-type lists that narrow a biometric template export; both
 * default to empty.
 */
package com.quavalia.feature.data_management.domain

import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType

data class BiometricDataExportFilters(
		var employeeIds: List<String> = emptyList(),
		var templateTypes: List<AuthenticationTemplateType> = emptyList()
)
