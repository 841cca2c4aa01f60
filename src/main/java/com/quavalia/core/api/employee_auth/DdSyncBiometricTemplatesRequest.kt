/*
 * Serializable request carrying one employee's biometric templates to sync and the ids of deleted
 * ones.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

/**
 * Defaults let since, templates and deletedIds be missing from decoded input.
 */
@Serializable
data class DdSyncBiometricTemplatesRequest(
    val employeePublicId: String,
    val since: String? = null,
    val templates: List<DdBiometricTemplatePayload> = emptyList(),
    val deletedIds: List<String> = emptyList(),
)
