/*
 * Matches templates for the reader by passing both strings unchanged to the injected device's
 * compareTemplates and returning its result.
 */
package com.quavalia.integration.biometrics

import com.quavalia.core.domain.authenticator.FingerprintAuthenticatorDevice
import com.quavalia.core.domain.usecases.MatchFingerprintTemplateUseCase

class BioMiniMatchFingerprintTemplateUseCaseImpl(
    private val fingerprintAuthenticatorDevice: FingerprintAuthenticatorDevice
) : MatchFingerprintTemplateUseCase {
    override suspend fun execute(source: String, target: String): Boolean {
        return fingerprintAuthenticatorDevice.compareTemplates(
            source = source,
            target = target
        )
    }
}
