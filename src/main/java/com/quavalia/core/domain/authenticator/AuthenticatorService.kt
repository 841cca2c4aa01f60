/*
 * Defines a service that drives authentication capture and publishes its progress as a flow of
 * service states, with lifecycle calls returning Jobs the caller can join or cancel.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

interface AuthenticatorService {
    val state: Flow<AuthenticatorServiceState>

    suspend fun initialize(context: Any): Job
    suspend fun disable(): Job
    suspend fun setAuthenticationMethod(target: EmployeeAuthenticationMethod): Job

    suspend fun beginEnrolmentCapture()
    suspend fun beginVerifyCapture()
    suspend fun finishCapture()
}
