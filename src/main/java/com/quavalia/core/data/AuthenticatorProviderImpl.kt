/*
 * Hands the NfcAuthenticator and FaceAuthenticator given to the constructor straight through as
 * the AuthenticatorProvider properties.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorProvider
import com.quavalia.core.domain.authenticator.FaceAuthenticator
import com.quavalia.core.domain.authenticator.NfcAuthenticator

/**
 * 인증자 관리자
 * 인증 방식에 따른 인증자 제공
 */
class AuthenticatorProviderImpl(
    override val nfcAuthenticator: NfcAuthenticator,
    override val faceAuthenticator: FaceAuthenticator
) : AuthenticatorProvider {
    /**
     * Fixed at true for every instance, whatever faceAuthenticator was passed in.
     */
    override val isFaceAuthenticationSupported: Boolean = true
}
