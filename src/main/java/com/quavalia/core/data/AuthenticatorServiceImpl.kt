/*
 * Combines an NFC reader and a fingerprint reader into one authenticator service, whose state
 * stream tells callers when a device is ready, is capturing, has failed, or has produced a verify
 * or enrolment result. Construction starts two long-running collectors. They turn each device's
 * own states into service states and push them into one unbounded channel, resolving captured tag
 * bytes or fingerprint templates to employees through the repositories. Callers pick the active
 * method with setAuthenticationMethod, then start and end captures with the begin and finish
 * calls, which dispatch to whichever devices that method uses. All work runs in one internal
 * coroutine scope, and the caller-facing methods and the collectors share two mutable fields: the
 * active method and an enrolment flag.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.InterruptibleCountdownTimer
import com.quavalia.core.domain.authenticator.AuthenticatorCaptureFailureReason
import com.quavalia.core.domain.authenticator.AuthenticatorService
import com.quavalia.core.domain.authenticator.AuthenticatorServiceState
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.FingerprintAuthenticatorDevice
import com.quavalia.core.domain.authenticator.NfcAuthenticatorDevice
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import io.ktor.util.encodeBase64
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Both device collectors start as soon as an instance exists, so device states are forwarded even
 * before initialize is called.
 */
class AuthenticatorServiceImpl(
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    private val nfcAuthenticator: NfcAuthenticatorDevice,
    private val fingerprintAuthenticator: FingerprintAuthenticatorDevice,
) : AuthenticatorService {
    //region Properties
    private val mServiceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Set only when a fingerprint enrolment capture begins; the fingerprint CaptureReady handler
     * reads it to choose between an enrolment result and an employee lookup, and it is cleared on
     * that result, on a capture failure, or by finishCapture.
     */
    private var mIsEnrolmentCapture: Boolean = false
    /**
     * Starts at None, so until setAuthenticationMethod runs, the begin, finish and disable calls
     * take their None branch and leave the devices alone.
     */
    private var mCurrentAuthenticator: EmployeeAuthenticationMethod = EmployeeAuthenticationMethod.None

    /**
     * An unlimited buffer means send never suspends, so a collector keeps reading its device even
     * when nobody is consuming service states yet; states wait in order until read.
     */
    private val mServiceStateChannel = Channel<AuthenticatorServiceState>(Channel.UNLIMITED)
    /**
     * Each read returns a new flow over the same channel; because a channel hands each element to
     * a single receiver, two collectors of this property would split the states between them
     * rather than each seeing all of them.
     */
    override val state: Flow<AuthenticatorServiceState>
        get() = mServiceStateChannel.receiveAsFlow()

    /**
     * Started or reset whenever the fingerprint reader reports Capturing, and stopped on its
     * CaptureFailed or CaptureReady; if it runs out, onCaptureTimeout reports a device failure.
     */
    private val mCaptureTimeoutCountdownTimerFace = InterruptibleCountdownTimer(
        3000,
        ::onCaptureTimeout)
    //endregion

    //region Initialisation
    init {
        // Each monitor is its own child of the scope, which is backed by a SupervisorJob, so an
        // exception in one collector does not cancel the other.
        monitorNfcAuthenticator()
        monitorFingerprintAuthenticator()
    }

    override suspend fun initialize(context: Any): Job {
        return mServiceScope.launch {
            // The devices are initialised one after another: the fingerprint reader starts only
            // after the NFC reader's initialisation job completes, and the returned job finishes
            // after both.
            nfcAuthenticator.initialize(context).join()
            fingerprintAuthenticator.initialize(context).join()
        }
    }

    //endregion

    //region Functions

    //region Private
    private fun onCaptureTimeout() {
        // The timer calls this plain function, while send is a suspend function, so the report is
        // sent from a new coroutine.
        mServiceScope.launch {
            mServiceStateChannel.send(AuthenticatorServiceState.CaptureFailure(AuthenticatorCaptureFailureReason.DeviceFailure))
        }
    }

    private fun monitorNfcAuthenticator() {
        mServiceScope.launch {
            nfcAuthenticator.state.collect { state ->
                when (state) {
                    is AuthenticatorState.Disabled -> {
                        Timber.d("NFC State: Disabled")
                        // Unsupported below maps to the same Disabled service state, so observers
                        // of the service cannot tell the two apart.
                        mServiceStateChannel.send(AuthenticatorServiceState.Disabled)
                    }

                    is AuthenticatorState.Unsupported -> {
                        Timber.d("NFC State: Unsupported")
                        mServiceStateChannel.send(AuthenticatorServiceState.Disabled)
                    }

                    is AuthenticatorState.Ready -> {
                        Timber.d("NFC State: Ready")
                        mServiceStateChannel.send(AuthenticatorServiceState.Ready)
                    }

                    is AuthenticatorState.Detecting -> {
                        Timber.d("NFC State: Detecting")
                        mServiceStateChannel.send(AuthenticatorServiceState.Detecting)
                    }

                    is AuthenticatorState.Capturing -> {
                        Timber.d("NFC State: Capturing")
                        mServiceStateChannel.send(AuthenticatorServiceState.Capturing)
                    }

                    is AuthenticatorState.CaptureFailed -> {
                        Timber.d("NFC State: Capture Failed")
                        mServiceStateChannel.send(AuthenticatorServiceState.CaptureFailure(AuthenticatorCaptureFailureReason.DeviceFailure))
                        // The device is acknowledged even after a failure, and whatever it returns
                        // is discarded.
                        nfcAuthenticator.acknowledgeCapture()
                    }

                    is AuthenticatorState.CaptureReady -> {
                        Timber.d("NFC State: Capture Ready")

                        // Capturing is emitted again before acknowledging, so observers see a busy
                        // state while the tag data is fetched and resolved.
                        mServiceStateChannel.send(AuthenticatorServiceState.Capturing)
                        val tagData = nfcAuthenticator.acknowledgeCapture()

                        // The NFC path ignores the enrolment flag, so a tag read always produces a
                        // verify result; the employee may be null, for example when the tag gave
                        // no data, and VerifyCaptureReady is still sent with that null.
                        val employee = getEmployeeFromTagData(tagData)

                        Timber.d("Associated employee: $employee")

                        mServiceStateChannel.send(AuthenticatorServiceState.VerifyCaptureReady(ZonedDateTime.now(), employee))
                    }

                    else -> Unit
                }
            }
        }
    }

    private fun monitorFingerprintAuthenticator() {
        mServiceScope.launch {
            fingerprintAuthenticator.state.collect { state ->
                when (state) {
                    is AuthenticatorState.Disabled -> {
                        Timber.d("FP State: Disabled")
                        mServiceStateChannel.send(AuthenticatorServiceState.Disabled)
                    }

                    is AuthenticatorState.Unsupported -> {
                        Timber.d("FP State: Unsupported")
                        mServiceStateChannel.send(AuthenticatorServiceState.Disabled)
                    }

                    is AuthenticatorState.Ready -> {
                        Timber.d("FP State: Ready")
                        mServiceStateChannel.send(AuthenticatorServiceState.Ready)
                    }

                    is AuthenticatorState.Detecting -> {
                        Timber.d("FP State: Detecting")
                        mServiceStateChannel.send(AuthenticatorServiceState.Detecting)
                    }

                    is AuthenticatorState.Capturing -> {
                        Timber.d("FP State: Capturing")
                        mServiceStateChannel.send(AuthenticatorServiceState.Capturing)
                        // Only the fingerprint path arms the timeout, once per Capturing state it
                        // reports.
                        mCaptureTimeoutCountdownTimerFace.startOrReset()
                    }

                    is AuthenticatorState.CaptureFailed -> {
                        Timber.d("FP State: Capture Failed")
                        mCaptureTimeoutCountdownTimerFace.stop()
                        mServiceStateChannel.send(AuthenticatorServiceState.CaptureFailure(AuthenticatorCaptureFailureReason.DeviceFailure))
                        fingerprintAuthenticator.acknowledgeCapture()
                        // Clearing the flag here means a failed enrolment attempt leaves the
                        // service in verify mode, so beginEnrolmentCapture has to be called again
                        // to enrol.
                        mIsEnrolmentCapture = false
                    }

                    is AuthenticatorState.CaptureReady -> {
                        Timber.d("FP State: Capture Ready")
                        mCaptureTimeoutCountdownTimerFace.stop()

                        // When acknowledgeCapture yields null, return@collect ends handling of
                        // this one state only: collection goes on, nothing is emitted, and the
                        // enrolment flag keeps its value for the next capture.
                        val templateData = fingerprintAuthenticator.acknowledgeCapture() ?: return@collect
                        if (!mIsEnrolmentCapture) {
                            // Both branches pass the template on as Base64 text produced by the
                            // same call, whether for lookup or for enrolment.
                            val templateDataStr = templateData.encodeBase64()
                            val employee = employeeAuthRepository.findByFingerprintTemplate(templateDataStr)

                            mServiceStateChannel.send(AuthenticatorServiceState.VerifyCaptureReady(ZonedDateTime.now(), employee))
                        } else {
                            // Cleared before sending, so the next capture is treated as a verify
                            // unless enrolment is begun again.
                            mIsEnrolmentCapture = false

                            val templateDataStr = templateData.encodeBase64()
                            mServiceStateChannel.send(AuthenticatorServiceState.EnrolmentCaptureReady(templateDataStr))
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    private suspend fun getEmployeeFromTagData(tagData: ByteArray?) : Employee? {
        if(tagData == null) {
            return null
        }

        // decodeToString reads the bytes as UTF-8, replacing malformed sequences, and the text is
        // used unchanged as the time ID; for example, the bytes 0x31 0x32 give "12".
        val timeId = tagData.decodeToString()
        return employeeRepository.getByTimeId(timeId)
    }
    //endregion

    //endregion

    override suspend fun setAuthenticationMethod(target: EmployeeAuthenticationMethod): Job {
        Timber.i("Changing active authentication method: $target")
        return mServiceScope.launch {
            // The comparison runs inside the launched job, so choosing the method that is already
            // active returns a job that finishes without touching any device.
            if (mCurrentAuthenticator == target) {
                return@launch
            }

            // Only the previous method's devices are disabled; the target's devices are not
            // started here but by a later beginVerifyCapture or beginEnrolmentCapture.
            when(mCurrentAuthenticator) {
                EmployeeAuthenticationMethod.None -> {

                }
                EmployeeAuthenticationMethod.Nfc -> {
                    nfcAuthenticator.disable().join()
                }

                EmployeeAuthenticationMethod.Fingerprint -> {
                    fingerprintAuthenticator.disable().join()
                }

                EmployeeAuthenticationMethod.Face -> TODO("Not implemented yet")
                EmployeeAuthenticationMethod.NfcPlusFingerprint -> {
                    nfcAuthenticator.disable().join()
                    fingerprintAuthenticator.disable().join()
                }
                EmployeeAuthenticationMethod.NfcPlusFace -> TODO("Not implemented yet")
                EmployeeAuthenticationMethod.NfcPlusFingerprintOrFace -> TODO("Not implemented yet")
            }

            // Recorded only after the old devices' disable jobs have joined.
            mCurrentAuthenticator = target
        }
    }

    override suspend fun disable(): Job {
        // The log reads the method when disable is called, while the branch below reads it when
        // the job runs.
        Timber.d("Disabling authenticator: $mCurrentAuthenticator")
        return mServiceScope.launch {
            when (mCurrentAuthenticator) {
                EmployeeAuthenticationMethod.None -> {}
                EmployeeAuthenticationMethod.Nfc -> {
                    nfcAuthenticator.disable().join()
                }

                EmployeeAuthenticationMethod.Fingerprint -> {
                    fingerprintAuthenticator.disable().join()
                }

                EmployeeAuthenticationMethod.Face -> TODO("Not yet implemented")
                EmployeeAuthenticationMethod.NfcPlusFace -> TODO("Not implemented yet")
                EmployeeAuthenticationMethod.NfcPlusFingerprint -> {
                    nfcAuthenticator.disable().join()
                    fingerprintAuthenticator.disable().join()
                }

                EmployeeAuthenticationMethod.NfcPlusFingerprintOrFace -> TODO("Not implemented yet")
            }

            // Disabled is emitted after the devices' disable jobs join, even for None;
            // mCurrentAuthenticator is left as it was, so a later setAuthenticationMethod with the
            // same value does nothing.
            mServiceStateChannel.send(AuthenticatorServiceState.Disabled)
        }
    }

    /**
     * Unlike the calls above, this and the two capture calls below return as soon as their job is
     * launched, giving the caller no Job to wait on.
     */
    override suspend fun beginEnrolmentCapture() {
        Timber.d("Starting enrolment capture using authenticator: $mCurrentAuthenticator")

        mServiceScope.launch {
            when (mCurrentAuthenticator) {
                EmployeeAuthenticationMethod.None -> {

                }

                EmployeeAuthenticationMethod.Nfc -> {
                    mServiceStateChannel.send(AuthenticatorServiceState.CaptureFailure(AuthenticatorCaptureFailureReason.EnrolmentNotSupported))
                }

                EmployeeAuthenticationMethod.Fingerprint -> {
                    // The flag is set before the device capture begins, so its CaptureReady state
                    // is read as an enrolment when it arrives.
                    mIsEnrolmentCapture = true
                    fingerprintAuthenticator.beginEnrolmentCapture()
                }

                EmployeeAuthenticationMethod.Face -> TODO("Not yet implemented")

                // Combined methods refuse enrolment just as NFC alone does, reporting
                // EnrolmentNotSupported instead of starting any device.
                EmployeeAuthenticationMethod.NfcPlusFingerprint,
                EmployeeAuthenticationMethod.NfcPlusFace,
                EmployeeAuthenticationMethod.NfcPlusFingerprintOrFace -> {
                    mServiceStateChannel.send(AuthenticatorServiceState.CaptureFailure(AuthenticatorCaptureFailureReason.EnrolmentNotSupported))
                }
            }
        }
    }

    override suspend fun beginVerifyCapture() {
        Timber.d("Starting verify capture using authenticator: $mCurrentAuthenticator")

        mServiceScope.launch {
            when (mCurrentAuthenticator) {
                EmployeeAuthenticationMethod.None -> {}
                EmployeeAuthenticationMethod.Nfc -> nfcAuthenticator.beginVerifyCapture()
                EmployeeAuthenticationMethod.Fingerprint -> fingerprintAuthenticator.beginVerifyCapture()
                EmployeeAuthenticationMethod.Face -> TODO("Not yet implemented")
                EmployeeAuthenticationMethod.NfcPlusFace -> TODO("Not yet implemented")
                // Both readers are armed at once, and each one's CaptureReady handler sends its
                // own VerifyCaptureReady, so a single attempt can yield two results if both
                // devices read.
                EmployeeAuthenticationMethod.NfcPlusFingerprint -> {
                    nfcAuthenticator.beginVerifyCapture()
                    fingerprintAuthenticator.beginVerifyCapture()
                }

                EmployeeAuthenticationMethod.NfcPlusFingerprintOrFace -> TODO("Not yet implemented")
            }
        }
    }

    override suspend fun finishCapture() {
        Timber.d("Aborting capture on authenticator: $mCurrentAuthenticator")

        // Cleared synchronously before the launch, so a fingerprint result arriving after this
        // call is handled as a verify rather than an enrolment.
        mIsEnrolmentCapture = false

        mServiceScope.launch {
            when (mCurrentAuthenticator) {
                EmployeeAuthenticationMethod.None -> {}
                EmployeeAuthenticationMethod.Nfc -> nfcAuthenticator.finishCapture()
                EmployeeAuthenticationMethod.Fingerprint -> fingerprintAuthenticator.finishCapture()
                EmployeeAuthenticationMethod.Face -> TODO("Not yet implemented")
                EmployeeAuthenticationMethod.NfcPlusFace -> TODO("Not yet implemented")
                EmployeeAuthenticationMethod.NfcPlusFingerprint -> {
                    nfcAuthenticator.finishCapture()
                    fingerprintAuthenticator.finishCapture()
                }

                EmployeeAuthenticationMethod.NfcPlusFingerprintOrFace -> TODO("Not yet implemented")
            }
        }
    }
}
