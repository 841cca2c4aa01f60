/*
 * Wraps a BioMini fingerprint reader behind FingerprintAuthenticatorDevice and reports its
 * progress through a state flow. A capture request first enables the device. The SDK factory is
 * created once and the reader powered on, then enable waits up to 20 s for the SDK's device-added
 * callback to fill mBioMiniDevice, then starts a log-based monitor that spots a finger early. Both
 * capture kinds share one responder, whose success and error callbacks move the state and store
 * the template that acknowledgeCapture hands out once. All work runs in one supervisor scope on
 * Dispatchers.Default, and mEnabled is a plain var read and written from those coroutines.
 */
package com.quavalia.integration.biometrics

import android.content.Context
import android.hardware.usb.UsbDevice

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.FingerprintAuthenticatorDevice
import com.suprema.BioMiniFactory
import com.suprema.IBioMiniDevice
import com.suprema.ICaptureResponder
import com.suprema.IUsbEventHandler
import com.suprema.devices.BioMiniSlim2

import io.ktor.util.decodeBase64Bytes

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

import timber.log.Timber

class BioMiniAuthenticatorDevice(
    private val applicationContext: Context
): FingerprintAuthenticatorDevice {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later launch.
     */
    private val mDeviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var mEnableJob: Job? = null
    private var mMonitorLogsJob: Job? = null
    /**
     * Set true only after the device is available and monitoring has started; cleared by disable
     * or by the enable timeout.
     */
    private var mEnabled = false
    /**
     * Typical path: Disabled, Ready, Detecting, Capturing (early finger seen), then CaptureReady
     * or CaptureFailed.
     */
    private val mState = MutableStateFlow<AuthenticatorState>(AuthenticatorState.Disabled)
    override val state: StateFlow<AuthenticatorState> = mState.asStateFlow()

    /**
     * Set true only when captureSingle reports it started, and cleared by finishCapture, so it
     * stops a second captureSingle from being started.
     */
    private val mCapturing = MutableStateFlow(false)
    /**
     * Stays null until the first enable; once set, later enables skip both SDK creation and
     * power-on.
     */
    private val mBioMiniFactory = MutableStateFlow<BioMiniFactory?>(null)

    // This represents the device, once it is connected by USB. It holds an active connection to
    // the device, and can be deactivated to terminate that connection.
    private val mBioMiniDevice = MutableStateFlow<BioMiniSlim2?>(null)
    /**
     * Holds at most one template not yet acknowledged; each success callback replaces it and
     * acknowledgeCapture takes it and leaves null.
     */
    private val mLastTemplateData = MutableStateFlow<IBioMiniDevice.TemplateData?>(null)

    /**
     * Built once and passed to every captureSingle call, so results from enrolment and verify
     * captures both reach onCaptureSuccess and onCaptureError.
     */
    private val mCaptureResponder: ICaptureResponder = BioMiniAuthenticatorUtils.initializeCaptureResponder(
        ::onCaptureSuccess,
        ::onCaptureError
    )

    /**
     * Stops a second log monitor from being launched while one is still running.
     */
    private val mMonitoringEarlyDetection = MutableStateFlow(false)

    /**
     * Does not enable anything; it only powers the reader off, and the context argument is not
     * used.
     */
    override fun initialize(context: Any): Job {
        Timber.d("Initializing BioMini fingerprint authenticator device")
        return mDeviceScope.launch {
            BioMiniAuthenticatorUtils.powerOffDevice()
        }
    }

    /**
     * Enables the device.
     * This includes initializing the SDK, powering on the device, waiting for the device to become
     * available and starting the early fingerprint detection monitor.
     */
    private suspend fun enable() {
        Timber.d("ENABLE")

        // Both capture methods call enable first, so this makes repeat calls return at once.
        if(mEnabled) {
            Timber.d("Already enabled")
            return
        }

        // Initialize BioMini factory
        if(mBioMiniFactory.value == null) {
            // The device-added and device-removed callbacks registered here are the only code that
            // sets mBioMiniDevice.
            mBioMiniFactory.update {
                BioMiniAuthenticatorUtils.initializeSdkFactory(
                    applicationContext,
                    ::onSdkDeviceAdded,
                    ::onSdkDeviceRemoved
                )
            }

            // Power on
            BioMiniAuthenticatorUtils.powerOnDevice()
        }

        // Enable fingerprint device
        Timber.d("Enabling BioMiniAuthenticator")
        try {
            // 2000 * 10L is 20000 ms. On timeout the exception is caught below and the device
            // stays disabled; since the factory already exists, the next enable skips power-on and
            // waits again.
            withTimeout(2000 * 10L) {
                waitForDeviceAvailable()
            }
            // Launches the monitor and returns at once, without waiting for a finger.
            monitorEarlyFingerprintDetection()

            mEnabled = true
            mState.update { AuthenticatorState.Ready }
        } catch (e: TimeoutCancellationException) {
            mEnabled = false
            mState.update { AuthenticatorState.Disabled }
            Timber.e("Device failed to become available soon enough.")
            e.printStackTrace()
        }
    }



    /**
     * Disables the device.
     * Aborts any running capture, stops log monitoring and deactivates the fingerprint device.
     */
    override fun disable(): Job {
        Timber.d("DISABLE")
        // Returns a Job that is already complete, so callers can join the result the same way in
        // both cases.
        if(!mEnabled) {
            Timber.d("Already disabled")
            return Job().apply {
                complete()
            }
        }

        // Cancel any started jobs
        return mDeviceScope.launch {
            try {
                Timber.d("Disabling device")
                // finishCapture sets the state to Ready; the finally block then replaces it with
                // Disabled.
                finishCapture()

                // Stop monitoring for log events
                mMonitorLogsJob.let {
                    if(it != null && it.isActive) {
                        it.cancel(CancellationException("Standard termination"))
                    }
                }

                // Deactivate fingerprint device
                mBioMiniDevice.value?.deactivate(IUsbEventHandler.DisconnectionCause.DEACTIVATED)

            } catch(t: Throwable) {
                Timber.e("Failed to terminate device: ${t.message}")
            } finally {
                // Runs even when deactivation throws, so the flags always end up disabled.
                mState.update { AuthenticatorState.Disabled }
                mEnabled = false
            }
        }
    }

    /**
     * Commands the BioMini device to collect a finger scan for the purpose enrolling in the system.
     * Default scan properties will be used
     */
    override fun beginEnrolmentCapture() {
        // Returns before anything starts; the outcome shows only in state.
        mDeviceScope.launch {
            Timber.d("BEGIN_ENROLMENT_CAPTURE")
            // May suspend for up to 20 s while waiting for the device.
            enable()

            if(!mEnabled) {
                Timber.d("Cannot start enrolment capture: not enabled yet")
                return@launch
            }

            if(mCapturing.value) {
                Timber.d("Already capturing")
                return@launch
            }

            // Reads the current device once, so a removal callback during setup does not change
            // the object being used.
            val device = mBioMiniDevice.value
            if(device == null) {
                Timber.d("Failed to start capture; device not ready")
                return@launch
            }

            // Capture single scan
            try {
                Timber.d("Starting enrolment capture")

                // Set default device info
                BioMiniAuthenticatorUtils.setDefaultDeviceOptions(device)

                // Get default capture options
                val options = BioMiniAuthenticatorUtils.getDefaultCaptureOptions(forEnrolment = true)

                // Start capture
                val captureSuccess = device.captureSingle(options, mCaptureResponder, true)
                // True means the capture started; the template arrives later through
                // mCaptureResponder.
                if (captureSuccess) {
                    Timber.i("Starting single enrolment capture")
                    mCapturing.update { true }
                    mState.update { AuthenticatorState.Detecting }
                } else {
                    Timber.e("Failed to start enrolment capture")
                    mCapturing.update { false }
                    mState.update { AuthenticatorState.CaptureFailed }
                }
            } catch (e: Throwable) {
                Timber.e("Failed to start enrolment capture", e)
                mState.update { AuthenticatorState.CaptureFailed }
                finishCapture()
            }
        }
    }

    /**
     * Handles beginning of a single fingerprint capture
     */
    override fun beginVerifyCapture() {
        mDeviceScope.launch {
            Timber.d("BEGIN_VERIFY_CAPTURE")
            enable()

            if(!mEnabled) {
                Timber.d("Could not start verify capture; not enabled yet")
                return@launch
            }

            if(mCapturing.value) {
                Timber.d("Already capturing")
                return@launch
            }

            val device = mBioMiniDevice.value
            if (device == null) {
                Timber.d("Failed to start capture; device not ready")
                return@launch
            }

            // Capture single scan
            try {
                // Abort any currently-active capture operations
                if (device.isCapturing) {
                    Timber.d("Another capture is already running on the device. Aborting it.")
                    // Unlike the enrolment path, a capture already running on the device is
                    // aborted first rather than refused.
                    device.abortCapturing()
                }

                Timber.d("Starting verify capture")

                // Set default device info
                BioMiniAuthenticatorUtils.setDefaultDeviceOptions(device)

                // Get default capture options
                val options = BioMiniAuthenticatorUtils.getDefaultCaptureOptions(forEnrolment = false)

                // Start capture
                val captureSuccess = device.captureSingle(options, mCaptureResponder, true)
                if (captureSuccess) {
                    Timber.i("Starting single verify capture")
                    mCapturing.update { true }
                    mState.update { AuthenticatorState.Detecting }
                } else {
                    Timber.e("Failed to start verify capture")
                    mCapturing.update { false }
                    mState.update { AuthenticatorState.CaptureFailed }
                }
            } catch (e: CancellationException) {

            } catch (e: Exception) {
                Timber.e(e)
                mState.update { AuthenticatorState.CaptureFailed }
                finishCapture()
            }
        }
    }

    /**
     * Stops a capture if it's currently started
     */
    override fun finishCapture() {
        Timber.d("FINISH_CAPTURE")

        // Ready is set even when no device exists to abort.
        mState.update { AuthenticatorState.Ready }
        mCapturing.update { false }

        // The elvis branch runs only when the device is null, because Timber.d returns Unit, not
        // null.
        mBioMiniDevice.value?.let {
            try {
                it.abortCapturing()
                Timber.d("Aborted capture")
            } catch(t: Throwable) {
                Timber.e("Failed to stop capture: ${t.message}")
            }
        } ?: Timber.d("Couldn't stop capture process because device isn't ready yet")
    }

    /**
     * Gets the template data associated with the last fingerprint capture, which has not been sent
     * yet. This method will return null if there is no new capture data available since the last
     * call
     */
    override fun acknowledgeCapture(): ByteArray? {
        // Update state
        mState.update { currentState ->
            when(currentState) {
                is AuthenticatorState.CaptureFailed,
                // Change capture ready to detecting
                is AuthenticatorState.CaptureReady,
                is AuthenticatorState.Capturing -> AuthenticatorState.Detecting
                else -> currentState
            }
        }

        // Get new template data
        return mLastTemplateData.getAndUpdate { null }?.data
    }

    /**
     * Decodes both Base64 strings and asks the device to match them. A missing device or any
     * thrown error gives false.
     */
    override suspend fun compareTemplates(source: String, target: String): Boolean {
        return ((try {
            mBioMiniDevice.value?.verify(source.decodeBase64Bytes(), target.decodeBase64Bytes())
        } catch (t: Throwable) {
            Timber.e(t)
            null
        }) ?: false)
    }

    /**
     * Called by the SDK factory when a USB device is attached. It is ignored before the factory
     * exists or when the SDK returns no device for it.
     */
    internal fun onSdkDeviceAdded(
        device: UsbDevice
    ) {
        // Nothing to do until the BioMini SDK factory exists
        val sdk = mBioMiniFactory.value ?: return

        val bioMiniDevice = sdk.getDevice(device) ?: return

        // Update the fields to reflect the device
        mBioMiniDevice.update { bioMiniDevice as BioMiniSlim2 }
    }

    internal fun onSdkDeviceRemoved(device: UsbDevice) {
        // Any removal clears the reference, whatever device is passed. The monitor's
        // shouldContinue then becomes false, and a later waitForDeviceAvailable waits again.
        mBioMiniDevice.update { null }
    }

    internal fun onCaptureSuccess(
        templateData: IBioMiniDevice.TemplateData?,
        fingerState: IBioMiniDevice.FingerState?
    ) {

        // Keeps the template only when it is non-null and the finger is reported present;
        // otherwise null is stored, dropping any earlier template not yet acknowledged. For
        // example, data with isFingerExist false logs a warning, stores null and leaves the state
        // unchanged.
        val nextTemplate = mLastTemplateData.updateAndGet {
            var newValue: IBioMiniDevice.TemplateData? = null
            if(templateData != null) {
                when {
                    fingerState == null ->
                        Timber.w("FingerState not defined" )
                    !fingerState.isFingerExist ->
                        Timber.w("Finger does not exist")
                    else ->
                        newValue = templateData
                }
            }

            newValue
        }

        // finishCapture sets Ready first and CaptureReady is written afterwards; in the opposite
        // order Ready would overwrite the result.
        if(nextTemplate != null) {
            Timber.d("Successful template capture")
            finishCapture()
            mState.update { AuthenticatorState.CaptureReady }
        }
    }

    /**
     * Occurs when an error occurs while capturing a fingerprint.
     * Marks a running detection or capture as failed.
     */
    internal fun onCaptureError(errorCode: Int, errorMessage: String) {
        // Only Detecting or Capturing become CaptureFailed, so an error arriving after
        // finishCapture has set Ready leaves Ready in place.
        mState.update { currentState ->
            when(currentState) {
                is AuthenticatorState.Capturing,
                is AuthenticatorState.Detecting -> AuthenticatorState.CaptureFailed
                else -> currentState
            }
        }
    }

    private fun monitorEarlyFingerprintDetection() {
        if(mMonitoringEarlyDetection.value) {
            Timber.d("Already monitoring for early fingerprint detection")
            return
        }

        // The flag is set before launching, so a call that arrives while the monitor runs returns
        // early.
        mMonitoringEarlyDetection.update { true }
        mDeviceScope.launch {
            // shouldContinue reads the enabled flag and device each time it is called, and it
            // becomes false after disable or removal. onDetect changes only Detecting to
            // Capturing.
            BioMiniAuthenticatorUtils.monitorLogsForFingerDetection(
                shouldContinue = { mEnabled && mBioMiniDevice.value != null },
                onDetect = {
                    Timber.i("FINGERPRINT_DETECTED")
                    mState.update { currentState ->
                        when (currentState) {
                            is AuthenticatorState.Detecting -> {
                                // Update machine state to show feedback
                                AuthenticatorState.Capturing
                            }
                            else -> currentState
                        }
                    }
                }
            )

            // Cleared after the monitor returns, so a later enable can start a new one.
            mMonitoringEarlyDetection.update { false }
        }
    }

    /**
     * A 500 ms ticker combined with mBioMiniDevice emits on every tick and on every device change.
     * takeWhile reads the live value and ends collection at the first emission once a device
     * exists, so this returns at once if one is already present. With no device it never returns,
     * and enable's withTimeout bounds it.
     */
    internal suspend fun waitForDeviceAvailable() {
        flow {
            var i = 0
            while (true) {
                // The counter value is thrown away by combine; each tick only makes takeWhile
                // check the device again.
                emit(++i)
                delay(500)
            }
        }.combine(mBioMiniDevice) { _, device -> device }
            .takeWhile { mBioMiniDevice.value == null }
            .collect {
                Timber.d("Waiting for device to become available")
            }

        Timber.d("Device is available")
    }

}
