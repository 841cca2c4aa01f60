/*
 * Passes both template strings unchanged to the injected device's compareTemplates and returns its
 * result, with the same body as the reader's match use case.
 */
package com.quavalia.integration.biometrics

import com.quavalia.core.domain.authenticator.FingerprintAuthenticatorDevice
import com.quavalia.core.domain.usecases.MatchFingerprintTemplateUseCase

class NoneMatchFingerprintTemplateUseCaseImpl(
    private val fingerprintAuthenticatorDevice: FingerprintAuthenticatorDevice
) : MatchFingerprintTemplateUseCase {
    override suspend fun execute(source: String, target: String): Boolean {
        return fingerprintAuthenticatorDevice.compareTemplates(
            source = source,
            target = target
        )
    }
}
