/*
 * Supplies the NFC and face authenticators, plus a flag saying whether face authentication is
 * supported.
 */
package com.quavalia.core.domain.authenticator

interface AuthenticatorProvider {
  val nfcAuthenticator: NfcAuthenticator
  val faceAuthenticator: FaceAuthenticator
  val isFaceAuthenticationSupported: Boolean
}
