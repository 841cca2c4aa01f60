/*
 * Names the fingerprint reader kinds that can be chosen, with None as the option for no reader.
 */
package com.quavalia.core.domain.authenticator

sealed interface FingerprintAuthenticatorType {
    data object None : FingerprintAuthenticatorType

    data object ZK : FingerprintAuthenticatorType

    data object BioMini : FingerprintAuthenticatorType
}
