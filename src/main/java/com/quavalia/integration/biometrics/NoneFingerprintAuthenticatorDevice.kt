/*
 * Acts as the device when no reader is supported: initialize and disable return jobs that are
 * already complete, so joining them returns at once; compareTemplates always gives false,
 * acknowledgeCapture always gives null, and the capture calls do nothing.
 */
package com.quavalia.integration.biometrics

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.FingerprintAuthenticatorDevice
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * No-op fingerprint authenticator that reports [AuthenticatorState.Unsupported]
 */
class NoneFingerprintAuthenticatorDevice : FingerprintAuthenticatorDevice {
    override fun initialize(context: Any): Job {
        val complete = Job()
        complete.complete()
        return complete
    }

    override fun disable(): Job {
        val complete = Job()
        complete.complete()
        return complete
    }

    /**
     * Each read builds a new flow, so collectors get separate instances that all hold Unsupported
     * and never change.
     */
    override val state: StateFlow<AuthenticatorState>
        get() = MutableStateFlow<AuthenticatorState>(
            AuthenticatorState.Unsupported
        ).asStateFlow()

    override suspend fun compareTemplates(
        source: String,
        target: String
    ): Boolean = false

    override fun beginEnrolmentCapture() {
    }

    override fun beginVerifyCapture() {
    }

    override fun finishCapture() {
    }

    override fun acknowledgeCapture(): ByteArray? {
        return null
    }
}
