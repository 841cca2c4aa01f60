/*
 * Contract for one suspending action with no return value, called from a coroutine.
 */
package com.quavalia.core.domain.usecases

interface DeProvisionDeviceUseCase {
    suspend fun deProvision()
}
