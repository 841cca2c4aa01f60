/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning and BarcodeScanner (ML
 * Kit's barcode decoder is native code built for Android devices and cannot load here). The
 * decoding is handed to ZXing (com.google.zxing:core): QR codes only, read from the luminance of
 * the image (the Y plane of a camera frame, or the pixels of a bitmap).
 */
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** Finds barcodes in images. */
interface BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>>
}

/** Entry point for barcode scanners. */
object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner(options)
}

private class ZxingBarcodeScanner(private val options: BarcodeScannerOptions) : BarcodeScanner {

    /**
     * Completes the task before returning, on the calling thread; ML Kit decodes on a background
     * thread and completes its task later.
     */
    override fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(decode(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun decode(image: InputImage): List<Barcode> {
        // Only QR codes are read; other formats the options name, which ML Kit would decode, give
        // an empty list.
        if (Barcode.FORMAT_QR_CODE !in options.formats) return emptyList()
        val source = luminanceOf(image) ?: return emptyList()
        return try {
            val result = QRCodeReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)),
            )
            listOf(Barcode(result.text, Barcode.FORMAT_QR_CODE))
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private fun luminanceOf(image: InputImage): LuminanceSource? {
        image.bitmapInternal?.let { bitmap ->
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        val plane = image.mediaImage?.planes?.firstOrNull() ?: image.planes?.firstOrNull() ?: return null
        val buffer = plane.buffer.duplicate()
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val rowStride = plane.rowStride
        val rows = data.size / rowStride
        return PlanarYUVLuminanceSource(
            data, rowStride, rows, 0, 0, minOf(image.width, rowStride), minOf(image.height, rows), false,
        )
    }
}
