/*
 * Lists the two authenticator kinds the domain distinguishes: face and NFC.
 */
package com.quavalia.core.domain.authenticator

enum class AuthenticatorType {
  FACE,
  NFC,
}
