/*
 * Wraps setup of the fingerprint reader's vendor SDK in static helpers: switching the reader on
 * and off through a reflective system call plus a sysfs write, applying fixed device and capture
 * parameters, watching logcat for the SDK's early touch message, and building the factory and
 * capture-responder objects that turn SDK events into caller lambdas. The power helpers suspend
 * for a second after each switch, and powerCycle runs off before on. The only shared state is the
 * reflective method, which is looked up once when the companion is first used.
 */
package com.quavalia.integration.biometrics

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbDevice
import com.suprema.BioMiniFactory
import com.suprema.IBioMiniDevice
import com.suprema.ICaptureResponder
import com.suprema.IUsbEventHandler
import kotlinx.coroutines.delay
import timber.log.Timber
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * An abstract class with a private constructor can be neither created nor extended from outside,
 * so everything here is reached through the companion.
 */
abstract class BioMiniAuthenticatorUtils private constructor() {

    companion object {
        // region | Properties |

        // finger sensor power control property
        private const val USB_FP_PATH = "/sys/dy_usbdev_control/usbfp_en"
        /**
         * Looked up by this exact spelling on SystemProperties; if no such method exists,
         * getPowerMethod returns null and the power helpers rely only on the sysfs write.
         */
        private const val POWER_METHOD_NAME = "EnableFingerpint"

        // touch-spammer functionality
        private const val FINGERPRINT_EARLY_DETECTION_TAG = "BMS_BioMiniSlim2"
        /**
         * Matched with contains, so the time, tag and process fields that logcat adds around the
         * message do not matter.
         */
        private const val FINGERPRINT_EARLY_DETECTION_LINE = "Touch sensor detected the finger."
        /**
         * Produces a year-first timestamp with milliseconds, a form that the logcat -T option
         * accepts.
         */
        private val logcatTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        /**
         * Resolved once when the companion is initialized; when it is null, every power call skips
         * the reflective step.
         */
        private val powerMethod = getPowerMethod()
        // endregion

        // region | Private helper methods |
        @Suppress("DiscouragedPrivateApi")
        private fun getPowerMethod(): Method? {
            // Catching Throwable turns a missing class, a missing method or a denied access into
            // null instead of failing companion initialization.
            return try {
                Class.forName("android.os.SystemProperties")
                    .getMethod(POWER_METHOD_NAME, String::class.java, Boolean::class.java)
            } catch (_: Throwable) {
                null
            }
        }

        /**
         * Writes the value as decimal text to the control node and returns true only if the write
         * and the first close succeed; an IOException is printed and gives false, and the power
         * helpers ignore the result.
         */
        private fun writeIOControl(value: Int): Boolean {
            var bufWriter: BufferedWriter? = null
            var writer: FileWriter? = null
            var successful = false

            try {
                writer = FileWriter(USB_FP_PATH)
                bufWriter = BufferedWriter(writer)
                bufWriter.write(value.toString())
                // Closing flushes the buffer, so success is flagged only once the text has reached
                // the file; the second close in finally has no further effect.
                bufWriter.close()
                successful = true
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Both are closed in turn because bufWriter stays null when FileWriter succeeded
                // but BufferedWriter was never built, and the FileWriter must still be released.
                try {
                    bufWriter?.close()
                    writer?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return successful
        }

        private fun getCurrentLogcatTimestamp(): String {
            return LocalDateTime.now().format(logcatTimestampFormatter)
        }
        // endregion

        // region | Hardware setup |

        /**
         * Ensure that the BioMini reader is powered ON
         */
        suspend fun powerOnDevice() {
            Timber.d("Turning ON reader")
            // The receiver is null because the method is static; an exception thrown from invoke
            // is not caught here and reaches the caller.
            powerMethod?.invoke(null, "finger", true)
            writeIOControl(1)
            // Suspends for one second after switching, so the caller resumes only after that
            // pause; powerCycle therefore takes about two seconds.
            delay(1000)
        }

        /**
         * Ensure that the BioMini reader is powered OFF
         */
        suspend fun powerOffDevice() {
            Timber.d("Turning OFF reader")
            powerMethod?.invoke(null, "finger", false)
            writeIOControl(0)
            delay(1000)
        }

        /**
         * Power the BioMini reader OFF and then ON again
         */
        suspend fun powerCycle() {
            // Off first, then on, each followed by its own one-second pause.
            powerOffDevice()
            powerOnDevice()
        }

        /**
         * Sends the fixed parameter set one call at a time, and the return value of setParameter
         * is never checked.
         */
        fun setDefaultDeviceOptions(device: IBioMiniDevice) {
            // enable fast mode
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.FAST_MODE, 1))

            // prevent auto shutdown
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.ENABLE_AUTOSLEEP, 0))
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TIMEOUT, 0))

            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SENSITIVITY, 4))
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.SECURITY_LEVEL, 1))

            // auto rotate and flip
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.AUTO_ROTATE, 1))
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.IMAGE_FLIP, 1))

            // template type
            device.setParameter(IBioMiniDevice.Parameter(IBioMiniDevice.ParameterType.TEMPLATE_TYPE, IBioMiniDevice.TemplateType.ISO19794_2.value()))
        }

        /**
         * Picks frame rate and capture function from the flag: true gives LOW with ENROLLMENT,
         * false gives SHIGH with CAPTURE_SINGLE; the first three constructor arguments are the
         * same in both cases.
         */
        fun getDefaultCaptureOptions(forEnrolment: Boolean): IBioMiniDevice.CaptureOption {
            val option = IBioMiniDevice.CaptureOption(
                -1,
                false,
                true,
                if (forEnrolment) IBioMiniDevice.FrameRate.LOW else IBioMiniDevice.FrameRate.SHIGH
            )

            // enrolment requires special capture functions
            option.captureFuntion = if (forEnrolment) {
                IBioMiniDevice.CaptureFuntion.ENROLLMENT
            } else {
                IBioMiniDevice.CaptureFuntion.CAPTURE_SINGLE
            }
            return option
        }

        /**
         * Monitors the logs for an indicator that a fingerprint was placed on the device
         *
         * @param shouldContinue a function which indicates if the monitoring should continue
         * @param onDetect a function to execute when the fingerprint is detected
         */
        fun monitorLogsForFingerDetection(
            shouldContinue: () -> Boolean,
            onDetect: () -> Unit
        ) {
            // Blocks the calling thread until shouldContinue returns false; any Throwable is
            // logged and swallowed, so the caller always sees a normal return.
            try {
                Timber.d("Monitoring for fingerprint")

                // load logs at the time of monitoring
                val process = Runtime.getRuntime().exec(
                    arrayOf(
                        "sh", "-c",
                        "logcat -T \"${getCurrentLogcatTimestamp()}\" $FINGERPRINT_EARLY_DETECTION_TAG"
                    )
                )

                // read logcat output using BufferedReader
                val reader = BufferedReader(
                    InputStreamReader(process.inputStream, Charsets.UTF_8)
                )

                // check for custom formatted log
                while (shouldContinue()) {
                    val logLine = reader.readLine()
                    // A null line at end of stream counts as no match; each matching line calls
                    // onDetect, so repeated touches call it repeatedly.
                    if (logLine?.contains(FINGERPRINT_EARLY_DETECTION_LINE) == true) {
                        onDetect()
                    }
                }

                // Closing the reader and then destroying the process ends the logcat child once
                // monitoring stops.
                reader.close()
                process.destroy()

                Timber.d("Stopped monitoring for fingerprint")
            } catch (e: Throwable) {
                Timber.e(e)
            }
        }
        // endregion

        // region | Initialization helpers |
        fun initializeSdkFactory(
            context: Context,
            onDeviceAdded: (UsbDevice) -> Unit,
            onDeviceRemoved: (UsbDevice) -> Unit
        ): BioMiniFactory {
            Timber.d("Setting up device SDK")
            // Anonymous subclass that maps USB events to the two callbacks; every other event is
            // ignored.
            return object : BioMiniFactory(context) {
                override fun onDeviceChange(event: IUsbEventHandler.DeviceChangeEvent?, dev: Any?) {
                    // This cast throws if dev is null or is not a UsbDevice, before the event is
                    // checked.
                    val device = dev as UsbDevice
                    when (event) {
                        IUsbEventHandler.DeviceChangeEvent.DEVICE_ATTACHED -> {
                            Timber.d("BioMini Device Changed: device = ${device.deviceName}, event = ${event.name}")
                            onDeviceAdded(device)
                        }

                        IUsbEventHandler.DeviceChangeEvent.DEVICE_DETACHED -> {
                            Timber.d("BioMini Device Changed: device = ${device.deviceName}, event = ${event.name}")
                            onDeviceRemoved(device)
                        }

                        // Permission denial is reported through onDeviceRemoved, so the caller
                        // handles it the same way as a detach.
                        IUsbEventHandler.DeviceChangeEvent.DEVICE_PERMISSION_DENIED -> {
                            Timber.w("BioMini Device Changed: Permission Denied. device = ${device.deviceName}")
                            onDeviceRemoved(device)
                        }

                        else -> {}
                    }
                }
            }
        }

        fun initializeCaptureResponder(
            onCaptureSuccess: (IBioMiniDevice.TemplateData?, IBioMiniDevice.FingerState?) -> Unit,
            onCaptureError: (Int, String) -> Unit
        ): ICaptureResponder {
            // onCapture only logs the finger state; onCaptureEx forwards the template and finger
            // state but drops the image and the option; onCaptureError passes a null message on as
            // an empty string.
            return object : ICaptureResponder {
                override fun onCapture(context: Any?, state: IBioMiniDevice.FingerState?) {
                    Timber.d("onCapture: fingerState = ${state?.isFingerExist.toString()}")
                }

                override fun onCaptureEx(
                    context: Any?,
                    c: IBioMiniDevice.CaptureOption?,
                    image: Bitmap?,
                    template: IBioMiniDevice.TemplateData?,
                    state: IBioMiniDevice.FingerState?
                ): Boolean {
                    onCaptureSuccess(template, state)
                    // Returns true to the SDK whatever onCaptureSuccess does.
                    return true
                }

                override fun onCaptureError(context: Any?, errorCode: Int, error: String?) {
                    Timber.d("onCaptureError: $errorCode - $error")
                    onCaptureError(errorCode, error ?: "")
                }
            }
        }
        // endregion
    }
}
