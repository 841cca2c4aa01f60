/*
 * Serializable sync response; every field has a default, so missing JSON keys decode as empty
 * lists or null.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class DdSyncBiometricTemplatesResponse(
    val saveResults: List<String?> = emptyList(),
    val templates: List<DdBiometricTemplateDto> = emptyList(),
    val deletedIds: List<String> = emptyList(),
    val syncedAt: String? = null,
)
