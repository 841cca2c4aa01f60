/*
 * Converts between the domain AuthenticationTemplate and the Dd transfer types, base64-encoding
 * the byte arrays on the way out and decoding them on the way in. Outgoing mappings convert the
 * type with toDto. Incoming mappings parse modifiedAt with fromISOString and either throw on bad
 * input or, in the OrNull form, yield null.
 */
package com.quavalia.core.api.employee_auth

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.fromISOString
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64

/**
 * Only the create request names the employee, as employeePublicId; the payload below omits it.
 */
fun AuthenticationTemplate.toDdCreateRequest(): DdCreateBiometricTemplateRequest = DdCreateBiometricTemplateRequest(
    employeePublicId = employeeId,
    templateType = templateType.toDto(),
    templateData = templateData.encodeBase64(),
    rawImageData = rawImageData.encodeBase64()
)

fun AuthenticationTemplate.toDdTemplatePayload(): DdBiometricTemplatePayload = DdBiometricTemplatePayload(
    templateType = templateType.toDto(),
    templateData = templateData.encodeBase64(),
    rawImageData = rawImageData.encodeBase64()
)

/**
 * Unlike the OrNull variant, a bad type, base64 or timestamp throws here. id is always 0, and
 * isDeleted and isLocal are always false.
 */
fun DdBiometricTemplateDto.toAuthenticationTemplate(): AuthenticationTemplate = AuthenticationTemplate(
    id = 0,
    employeeId = employeePublicId,
    templateType = templateType.toAuthenticationTemplateType(),
    templateData = templateData.decodeBase64Bytes(),
    rawImageData = rawImageData.decodeBase64Bytes(),
    serverId = publicId,
    isDeleted = false,
    lastModified = modifiedAt.fromISOString(),
    isLocal = false
)

fun DdBiometricTemplateDto.toAuthenticationTemplateOrNull(): AuthenticationTemplate? {
    // An unknown type returns null before any base64 decoding is attempted; decode and timestamp
    // failures are caught below.
    val resolvedType = templateType.toAuthenticationTemplateTypeOrNull() ?: return null
    return try {
        AuthenticationTemplate(
            id = 0,
            employeeId = employeePublicId,
            templateType = resolvedType,
            templateData = templateData.decodeBase64Bytes(),
            rawImageData = rawImageData.decodeBase64Bytes(),
            serverId = publicId,
            isDeleted = false,
            lastModified = modifiedAt.fromISOString(),
            isLocal = false
        )
    } catch (e: Exception) {
        // The failure is printed and swallowed, so callers only ever see null.
        e.printStackTrace()
        null
    }
}
