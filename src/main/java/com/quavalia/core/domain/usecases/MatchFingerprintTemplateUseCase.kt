/*
 * Declares a suspending check of whether two fingerprint templates, given as strings, match.
 */
package com.quavalia.core.domain.usecases

interface MatchFingerprintTemplateUseCase {
    suspend fun execute(source: String, target: String): Boolean
}
