package com.quavalia.core.api.employee_auth

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.fromISOString
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64

/**
 * Both byte arrays are sent as Base64. The request holds no id or employeeId.
 */
fun AuthenticationTemplate.toCreateSingleRequest(): CreateSingleBiometricTemplateRequest {
    return CreateSingleBiometricTemplateRequest(
        templateType.toDto(),
        templateData.encodeBase64(),
        rawImageData.encodeBase64(),
    )
}
/**
 * The result is always a server-known, undeleted record with id 0, and the server _id is kept
 * as serverId. An unknown templateType throws.
 */
fun AuthenticationTemplateDto.toAuthenticationTemplate(): AuthenticationTemplate {
    return AuthenticationTemplate(
        id = 0,
        employeeId = employeeId,
        templateType = templateType.toAuthenticationTemplateType(),
        templateData = templateData.decodeBase64Bytes(),
        rawImageData = rawImageData.decodeBase64Bytes(),
        serverId = _id,
        isLocal = false,
        lastModified = modifiedAt.fromISOString(),
        isDeleted = false
    )
}
