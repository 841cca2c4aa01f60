// Stand-in for TensorFlow Lite's org.tensorflow.lite.Tensor (the served build loads native code
// made for Android devices, which cannot load here).
package org.tensorflow.lite

class Tensor internal constructor(private val shape: IntArray) {
    fun shape(): IntArray = shape.copyOf()
}
