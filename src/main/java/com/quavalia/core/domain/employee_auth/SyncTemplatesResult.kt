/*
 * A sync reply with server ids, incoming templates, deleted ids and a timestamp.
 */
package com.quavalia.core.domain.employee_auth

data class SyncTemplatesResult(
    val serverIds: List<String?>,
    val newTemplates: List<AuthenticationTemplate>,
    val deletedIds: List<String>,
    val syncedAt: String? = null
)
