/*
 * Abstracts a fingerprint reader that exposes its state as a StateFlow, runs enrolment or verify
 * captures, and compares two string templates by suspending.
 */
package com.quavalia.core.domain.authenticator

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

interface FingerprintAuthenticatorDevice {
    val state: StateFlow<AuthenticatorState>

    fun initialize(context: Any): Job
    fun disable(): Job

    fun beginEnrolmentCapture()
    fun beginVerifyCapture()
    fun finishCapture()
    fun acknowledgeCapture(): ByteArray?
    suspend fun compareTemplates(source: String, target: String): Boolean
}
