/*
 * Converts between the stored row and the domain AuthenticationTemplate in both directions. Most
 * fields pass straight across; only templateType (Int to domain type and back) and lastModified
 * (epoch millis to ZonedDateTime and back) are translated by helper functions.
 */
package com.quavalia.core.database.employee_auth

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.toAuthenticationTemplateType
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime

// ============ Mapper Functions ============
fun AuthenticationTemplateEntity.fromEntity(): AuthenticationTemplate {
    // The id passes through unchanged, so mapping back with toEntity and upserting updates this
    // same row.
    return AuthenticationTemplate(
        id = id,
        employeeId = employeeId,
        templateType = templateType.toAuthenticationTemplateType(),
        templateData = templateData,
        rawImageData = rawImageData,
        serverId = serverId,
        isLocal = isLocal,
        lastModified = lastModified.toZonedDateTime(),
        isDeleted = isDeleted
    )
}

/**
 * The two translating helpers must stay inverses of those in fromEntity, so a round trip keeps
 * templateType and lastModified.
 */
fun AuthenticationTemplate.toEntity(): AuthenticationTemplateEntity {
    return AuthenticationTemplateEntity(
        id = id,
        employeeId = employeeId,
        templateType = templateType.fromAuthenticationTemplateType(),
        templateData = templateData,
        rawImageData = rawImageData,
        serverId = serverId,
        isLocal = isLocal,
        lastModified = lastModified.toEpochMillisTimestamp(),
        isDeleted = isDeleted
    )
}
