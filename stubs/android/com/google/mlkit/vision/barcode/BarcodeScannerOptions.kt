/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions (ML Kit's barcode
 * decoder is native code built for Android devices and cannot load here).
 */
package com.google.mlkit.vision.barcode

/** The barcode formats a scanner looks for. */
class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats += format
            formats += moreFormats.toList()
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats.toSet())
    }
}
