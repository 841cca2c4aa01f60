/*
 * Serializable result of a biometric template sync: save outcomes, current templates and deleted
 * IDs.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

/**
 * Entries in saveResults can be null; the other two lists hold no nulls.
 */
@Serializable
data class SyncBiometricTemplatesResponse(
    val saveResults: List<CreateTemplateResponse?>,
    val templates: List<AuthenticationTemplateDto>,
    val deletedIds: List<String>,
)
