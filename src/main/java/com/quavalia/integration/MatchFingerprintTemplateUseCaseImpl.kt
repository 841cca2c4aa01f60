/*
 * Implements the core fingerprint-matching use case as a suspend function that takes two template
 * strings and answers with a Boolean.
 */
package com.quavalia.integration

import com.quavalia.core.domain.usecases.MatchFingerprintTemplateUseCase

/**
 * Placeholder implementation for fingerprint matching.
 * Always reports that the two templates do not match.
 */
class MatchFingerprintTemplateUseCaseImpl : MatchFingerprintTemplateUseCase {
    override suspend fun execute(source: String, target: String): Boolean {
        // Neither argument is read, so identical or empty templates also yield false.
        return false
    }
}
