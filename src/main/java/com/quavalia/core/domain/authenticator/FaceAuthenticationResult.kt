/*
 * Models the outcome of a face authentication as a sealed interface: Success carries the matched
 * Employee, and UnknownEmployee carries only the timestamp.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee

import java.time.ZonedDateTime

sealed interface FaceAuthenticationResult {
    data class Success(val employee: Employee, val timestamp: ZonedDateTime) : FaceAuthenticationResult
    data class UnknownEmployee(val timestamp: ZonedDateTime) : FaceAuthenticationResult
}
