/*
 * Contract for one suspending call that returns a Boolean, so callers must run it from a
 * coroutine.
 */
package com.quavalia.core.domain.usecases

interface CheckRequiredPermissionsUseCase {
    suspend fun execute(): Boolean
}
