/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (ML Kit's barcode decoder
 * is native code built for Android devices and cannot load here). Only the members the app uses.
 */
package com.google.mlkit.vision.barcode.common

/** A decoded barcode: its text and format. */
class Barcode(val rawValue: String?, val format: Int) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
