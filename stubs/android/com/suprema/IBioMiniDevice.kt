/*
 * Stand-in for the Suprema BioMini SDK's com.suprema.IBioMiniDevice (the SDK is a vendor AAR that
 * no registry serves): a fingerprint reader, its parameters, capture options and results.
 */
package com.suprema

interface IBioMiniDevice {
    /** True while a capture started by [captureSingle] has not ended. */
    val isCapturing: Boolean

    fun setParameter(parameter: Parameter): Boolean

    /** Starts one capture; the result reaches [responder]. False when no capture could start. */
    fun captureSingle(option: CaptureOption, responder: ICaptureResponder, async: Boolean): Boolean

    fun abortCapturing(): Boolean

    /** 1:1 match of two templates. */
    fun verify(source: ByteArray, target: ByteArray): Boolean

    enum class ParameterType {
        FAST_MODE,
        ENABLE_AUTOSLEEP,
        TIMEOUT,
        SENSITIVITY,
        SECURITY_LEVEL,
        AUTO_ROTATE,
        IMAGE_FLIP,
        TEMPLATE_TYPE,
    }

    class Parameter(val type: ParameterType, val value: Int)

    enum class TemplateType {
        ISO19794_2;

        fun value(): Int = ordinal
    }

    enum class FrameRate {
        LOW,
        SHIGH,
    }

    enum class CaptureFuntion {
        CAPTURE_SINGLE,
        ENROLLMENT,
    }

    class CaptureOption(
        val captureTimeout: Int,
        val captureImage: Boolean,
        val extractParam: Boolean,
        val frameRate: FrameRate
    ) {
        var captureFuntion: CaptureFuntion = CaptureFuntion.CAPTURE_SINGLE
    }

    class TemplateData(val data: ByteArray)

    class FingerState(val isFingerExist: Boolean)
}
