/*
 * Contract for one suspending call with no return value.
 */
package com.quavalia.core.domain.usecases

interface MaybeMigrateToDdUseCase {
    suspend fun execute()
}
