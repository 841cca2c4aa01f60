/*
 * Stand-in for the Suprema BioMini SDK's com.suprema.devices.BioMiniSlim2 (the SDK is a vendor AAR
 * that no registry serves). A plain device stand-in: a capture hands the responder the template a
 * run set in BioMiniFactory.capturedTemplate, on the main looper as the SDK's own thread would;
 * two templates match when their bytes are equal.
 */
package com.suprema.devices

import android.os.Handler
import android.os.Looper
import com.suprema.BioMiniFactory
import com.suprema.IBioMiniDevice
import com.suprema.ICaptureResponder
import com.suprema.IUsbEventHandler

class BioMiniSlim2 : IBioMiniDevice {

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    override var isCapturing: Boolean = false
        private set

    /**
     * Ignores the parameter and always returns true; the SDK applies it to the reader.
     */
    override fun setParameter(parameter: IBioMiniDevice.Parameter): Boolean = true

    override fun captureSingle(
        option: IBioMiniDevice.CaptureOption,
        responder: ICaptureResponder,
        async: Boolean
    ): Boolean {
        val template = BioMiniFactory.capturedTemplate ?: return false
        isCapturing = true
        handler.post {
            if (!isCapturing) return@post
            isCapturing = false
            val finger = IBioMiniDevice.FingerState(isFingerExist = true)
            responder.onCapture(null, finger)
            responder.onCaptureEx(null, option, null, IBioMiniDevice.TemplateData(template), finger)
        }
        return true
    }

    override fun abortCapturing(): Boolean {
        isCapturing = false
        return true
    }

    /**
     * Compares bytes only; the SDK's matcher scores templates, so different bytes can match there.
     */
    override fun verify(source: ByteArray, target: ByteArray): Boolean = source.contentEquals(target)

    fun deactivate(cause: IUsbEventHandler.DisconnectionCause): Boolean {
        abortCapturing()
        return true
    }
}
