/*
 * Contract for a suspending Boolean query, callable only from a coroutine.
 */
package com.quavalia.core.domain.usecases

interface IsDeviceActivatedUseCase {
    suspend fun execute(): Boolean
}
