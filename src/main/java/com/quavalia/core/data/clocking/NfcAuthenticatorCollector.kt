/*
 * Turns NFC verification results into clocking-service actions. Progress and failures are sent on
 * the service-state channel, and a verified employee with its timestamp is passed to the service's
 * clocking-attempt processing. Results are acted on only while the current mode allows NFC and
 * clocking is enabled; otherwise they are dropped and no state is sent. Any other exception is
 * logged and reported as an authenticator failure.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.data.clocking.nfc.NfcAuthenticatorVerifyResult
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class NfcAuthenticatorCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<NfcAuthenticatorVerifyResult> {

    override suspend fun emit(nfcVerifyAttempt: NfcAuthenticatorVerifyResult) {
        try {
            // The checks short-circuit: the mode check runs first, and the enabled flag is read
            // only if NFC is allowed.
            if (clockingService.isNfcAllowedForCurrentMode() &&
                clockingService.mClockingEnabled.get()
            ) {
                when (nfcVerifyAttempt) {
                    is NfcAuthenticatorVerifyResult.Processing -> {
                        clockingService.mServiceStateChannel.send(
                            ClockingServiceState.ProcessingClockingAttempt,
                        )
                    }

                    is NfcAuthenticatorVerifyResult.InvalidTag -> {
                        clockingService.mServiceStateChannel.send(
                            ClockingServiceState.UnsuccessfulClock(
                                ClockVerificationResult.InvalidTag,
                            ),
                        )
                    }

                    is NfcAuthenticatorVerifyResult.UnknownEmployee -> {
                        clockingService.mServiceStateChannel.send(
                            ClockingServiceState.UnsuccessfulClock(
                                ClockVerificationResult.UnknownEmployee,
                            ),
                        )
                    }

                    is NfcAuthenticatorVerifyResult.Success -> {
                        clockingService.processClockingAttempt(
                            nfcVerifyAttempt.employee,
                            nfcVerifyAttempt.timestamp,
                        )
                    }
                }
            }
        } catch (exception: Exception) {
            // Cancellation must propagate so the collecting coroutine stops; catching it here
            // would report a cancelled collection as a failed clock.
            if (exception is CancellationException) {
                throw exception
            }
            Timber.e(exception, "NFC clocking attempt failed")
            // Exceptions thrown by processClockingAttempt also reach this point, so they are
            // reported as the same authenticator failure.
            clockingService.mServiceStateChannel.send(
                ClockingServiceState.UnsuccessfulClock(
                    ClockVerificationResult.AuthenticatorFailure,
                ),
            )
        }
    }
}
