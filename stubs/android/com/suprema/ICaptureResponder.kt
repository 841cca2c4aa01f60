/*
 * Stand-in for the Suprema BioMini SDK's com.suprema.ICaptureResponder (the SDK is a vendor AAR
 * that no registry serves): the callbacks a reader makes while capturing a finger.
 */
package com.suprema

import android.graphics.Bitmap

interface ICaptureResponder {
    fun onCapture(context: Any?, state: IBioMiniDevice.FingerState?)

    fun onCaptureEx(
        context: Any?,
        c: IBioMiniDevice.CaptureOption?,
        image: Bitmap?,
        template: IBioMiniDevice.TemplateData?,
        state: IBioMiniDevice.FingerState?
    ): Boolean

    fun onCaptureError(context: Any?, errorCode: Int, error: String?)
}
