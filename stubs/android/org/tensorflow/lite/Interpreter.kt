// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (the served build loads native
// code made for Android devices, which cannot load here). It accepts only the placeholder models
// shipped in assets, whose first line names what they compute:
//  - "tflite-stand-in encoder": [1,112,112,3] image in [-1,1] -> [1,192] descriptor, the image
//    averaged over an 8x8 grid per channel, each channel centred on its mean (a picture's own
//    colour layout: the same picture gives the same descriptor, another face another one);
//  - "tflite-stand-in anti-spoof": [1,80,80,3] image -> [1,3] logits (spoof, real, spoof), from
//    the crop's pixel-to-pixel grain: the fine regular texture of a screen or print scores as spoof.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {

    class Options {
        /**
         * Both settings are ignored; TensorFlow Lite applies them to the interpreter it builds.
         */
        fun setNumThreads(threads: Int) = this
        fun setUseXNNPACK(use: Boolean) = this
    }

    private val kind: String = run {
        val bytes = ByteArray(model.remaining().coerceAtMost(64))
        model.duplicate().get(bytes)
        val header = bytes.decodeToString().lineSequence().first().trim()
        require(header.startsWith("tflite-stand-in ")) { "not a stand-in model" }
        header.removePrefix("tflite-stand-in ")
    }

    private val inputShape = when (kind) {
        "encoder" -> intArrayOf(1, 112, 112, 3)
        "anti-spoof" -> intArrayOf(1, 80, 80, 3)
        else -> throw IllegalArgumentException("unknown stand-in model $kind")
    }
    private val outputShape = if (kind == "encoder") intArrayOf(1, 192) else intArrayOf(1, 3)

    /**
     * Every index gives the same tensor; TensorFlow Lite throws for an index the model lacks.
     */
    fun getInputTensor(index: Int) = Tensor(inputShape)

    fun getOutputTensor(index: Int) = Tensor(outputShape)

    fun run(input: Any, output: Any) {
        // Takes only a ByteBuffer input and an array of float rows as output, where TensorFlow
        // Lite also accepts other buffer and array forms.
        val buffer = (input as ByteBuffer).duplicate().order(ByteOrder.nativeOrder())
        buffer.rewind()
        val side = inputShape[1]
        val values = FloatArray(side * side * 3).also { buffer.asFloatBuffer().get(it) }
        @Suppress("UNCHECKED_CAST")
        val out = (output as Array<FloatArray>)[0]
        if (kind == "encoder") encode(values, side, out) else antiSpoof(values, side, out)
    }

    private fun encode(values: FloatArray, side: Int, out: FloatArray) {
        val cell = side / 8
        for (channel in 0 until 3) {
            var channelSum = 0f
            for (gy in 0 until 8) for (gx in 0 until 8) {
                var sum = 0f
                for (y in gy * cell until (gy + 1) * cell) for (x in gx * cell until (gx + 1) * cell) {
                    sum += values[(y * side + x) * 3 + channel]
                }
                val mean = sum / (cell * cell)
                out[channel * 64 + gy * 8 + gx] = mean
                channelSum += mean
            }
            for (i in channel * 64 until channel * 64 + 64) out[i] -= channelSum / 64f
        }
    }

    private fun antiSpoof(values: FloatArray, side: Int, out: FloatArray) {
        fun luma(x: Int, y: Int) = (values[(y * side + x) * 3] + values[(y * side + x) * 3 + 1] + values[(y * side + x) * 3 + 2]) / 3f
        var grain = 0f
        var level = 0f
        for (y in 1 until side - 1) for (x in 1 until side - 1) {
            val c = luma(x, y)
            grain += abs(4 * c - luma(x - 1, y) - luma(x + 1, y) - luma(x, y - 1) - luma(x, y + 1))
            level += abs(c)
        }
        val ratio = grain / level.coerceAtLeast(1e-3f)
        out[0] = 20f * ratio - 2f
        out[1] = 2f - 20f * ratio
        out[2] = 0f
    }

    override fun close() {}
}
