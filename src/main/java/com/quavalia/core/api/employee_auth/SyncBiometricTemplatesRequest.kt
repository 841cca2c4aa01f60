/*
 * Serializable sync request; neither field has a default, so JSON must supply both.
 */
package com.quavalia.core.api.employee_auth

import kotlinx.serialization.Serializable

@Serializable
data class SyncBiometricTemplatesRequest(
    val templates: List<CreateSingleBiometricTemplateRequest>,
    val deletedIds: List<String>,
)
