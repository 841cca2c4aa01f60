/*
 * Face registration contract: begin with an employee, feed frames through offerFrame, and receive
 * progress from the state channel.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee
import kotlinx.coroutines.channels.ReceiveChannel

interface FaceRegistrationService {
    val state: ReceiveChannel<FaceRegistrationServiceState>
    fun offerFrame(bitmap: Any)
    fun begin(employee: Employee)
    suspend fun cancelRegistration()
}
