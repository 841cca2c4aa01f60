/*
 * Authenticator contract that publishes its current AuthenticatorState as a StateFlow and takes
 * start, stop and capture commands.
 */
package com.quavalia.core.domain.authenticator

import kotlinx.coroutines.flow.StateFlow

interface NfcAuthenticator {
  val state: StateFlow<AuthenticatorState>

  fun beginCapture()

  fun endCapture()

  fun acknowledgeCapture()

  fun start()

  fun stop()
}
