/*
 * Abstracts an NFC reader with the same state flow and capture calls as the fingerprint device,
 * but suspending, and without template comparison.
 */
package com.quavalia.core.domain.authenticator

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

interface NfcAuthenticatorDevice {
    val state: StateFlow<AuthenticatorState>

    suspend fun initialize(context: Any): Job
    suspend fun disable(): Job

    suspend fun beginCapture()
    suspend fun beginVerifyCapture()
    suspend fun finishCapture()
    fun acknowledgeCapture(): ByteArray?
}
