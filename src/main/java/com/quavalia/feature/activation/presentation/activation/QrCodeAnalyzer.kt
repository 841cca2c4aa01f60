/*
 * Feeds camera frames to ML Kit's QR-only barcode scanner and reports the first decoded value, or
 * a failure, through the callback. CameraX calls analyze for each frame; the frame is closed when
 * ML Kit's task completes, which lets the next frame be delivered. A successful pass with no
 * barcodes reports nothing, so the callback may fire on many frames while a code stays in view.
 */
package com.quavalia.feature.activation.presentation.activation

import android.annotation.SuppressLint
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import timber.log.Timber

class QrCodeAnalyzer(private val onQrCodeScanned: (QrScanResult) -> Unit) : ImageAnalysis.Analyzer {

    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
        .build()
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(options)

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(proxyImage: ImageProxy) {
        // The frame's rotation is passed along so codes are decoded whatever the device
        // orientation.
        proxyImage.image?.let { image ->
            val inputImage = InputImage.fromMediaImage(image, proxyImage.imageInfo.rotationDegrees)

            scanner.process(inputImage)
                .addOnSuccessListener { barCodes ->
                    if (barCodes.size > 0) {
                        // Only the first barcode is used; a null rawValue returns from the
                        // listener without calling back.
                        onQrCodeScanned(
                            QrScanResult(
                                success = true,
                                value = barCodes[0].rawValue ?: return@addOnSuccessListener
                            )
                        )
                    }
                }
                .addOnFailureListener { exception ->
                    Timber.e(exception.message)
                    onQrCodeScanned(
                        QrScanResult(
                            success = false,
                            value = exception.message!!
                        )
                    )
                }
                .addOnCompleteListener { proxyImage.close() }
                .addOnCanceledListener {
                    onQrCodeScanned(
                        QrScanResult(
                            success = false,
                            value = "QR scan cancelled"
                        )
                    )
                }
        }
    }
}
