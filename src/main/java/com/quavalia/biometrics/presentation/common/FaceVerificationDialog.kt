/*
 * Shows a full-height modal bottom sheet that runs the front camera, displays its preview in a
 * circle, and hands each analyzed frame, turned upright, to a suspending callback. Frames flow
 * from CameraX image analysis on one background thread through toCustomBitmap into onProcessFrame,
 * which holds that thread until it returns. The camera is bound once by a launched effect, and a
 * disposable effect clears the analyzer, stops the thread and unbinds when the sheet leaves
 * composition. In inspection mode a static placeholder replaces all camera work.
 */
package com.quavalia.biometrics.presentation.common

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.presentation.designsystem.InhibitDisplaySleepHelper
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.CameraDisplayPreview
import com.quavalia.feature.biometrics.presentation.R
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaceVerificationDialog(
    onDismiss: () -> Unit,
    onProcessFrame: suspend (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    // The cast requires the context to be a ComponentActivity; any other context throws here.
    // Remembering keeps the same window across recompositions.
    val window = remember { (context as ComponentActivity).window }
    InhibitDisplaySleepHelper(window)
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState =  rememberModalBottomSheetState(
        skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .fillMaxHeight()
                .clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.surface)
                .width(320.dp)
                .padding(horizontal = Spacing.medium)
                .padding(vertical = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weight gives the camera box all height left over after the label, and the circle
            // clip crops the rectangular preview.
            Box(
                modifier = Modifier.weight(1f)
                    .padding(Spacing.extraLarge)
                    .padding(vertical = Spacing.extraExtraLarge)
                    .clip(CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                val isInPreview = LocalInspectionMode.current

                if (isInPreview) {
                    CameraDisplayPreview()
                } else {
                    val context = LocalContext.current
                    val lifecycleOwner = LocalLifecycleOwner.current
                    // A single thread means frames are analyzed strictly one after another; it is
                    // remembered so the executor that gets frames is the same one shut down on
                    // dispose.
                    val cameraExecutor =
                        remember { Executors.newSingleThreadExecutor() }
                    val previewView = remember { PreviewView(context) }
                    val cameraProviderState = remember { mutableStateOf<ProcessCameraProvider?>(null) }

                    val preview = Preview.Builder().build()

                    val cameraSelector =
                        CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                            .build()

                    // Keeping only the latest frame drops frames that arrive while the analyzer is
                    // still busy, so a slow callback skips frames instead of queuing them.
                    val imageAnalysis =
                        ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()

                    LaunchedEffect(imageAnalysis) {
                        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                            val bitmap = imageProxy.toCustomBitmap()
                            // The analyzer is synchronous, so runBlocking bridges to the
                            // suspending callback and holds the executor thread until it finishes;
                            // with the backpressure setting this paces analysis to the callback's
                            // speed.
                            runBlocking {
                                onProcessFrame(bitmap)
                            }
                            // CameraX sends no further frames until the proxy is closed, so the
                            // next frame is requested only after processing ends.
                            imageProxy.close()
                        }
                    }

                    LaunchedEffect(Unit) {
                        try {
                            val providerFuture = ProcessCameraProvider.getInstance(context)
                            // Wait for the provider off the main thread
                            val cameraProvider = withContext(Dispatchers.IO) { providerFuture.get() }
                            // Stored in state so the dispose block can reach a provider that
                            // arrives asynchronously; if disposal comes first the value is still
                            // null and unbinding is skipped.
                            cameraProviderState.value = cameraProvider
                            // The provider is process-wide, so earlier bindings are cleared before
                            // this one.
                            cameraProvider.unbindAll()
                            // Attach the preview use case directly
                            preview.setSurfaceProvider(previewView.surfaceProvider)
                            // Tying the use cases to the lifecycle owner starts and stops the
                            // camera with it; a device without a front camera makes this throw,
                            // which the catch below absorbs.
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                cameraSelector,
                                preview,
                                imageAnalysis,
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Cleanup when Composable is disposed
                    DisposableEffect(key1 = Unit) {
                        onDispose {
                            Timber.d("Calling onDispose")
                            // The analyzer is cleared before the executor stops so no new frame is
                            // handed to a thread pool that is shutting down.
                            imageAnalysis.clearAnalyzer()
                            cameraExecutor.shutdown()
                            cameraProviderState.value?.unbindAll()
                        }
                    }

                    // The factory returns the remembered view whose surface provider the preview
                    // was given, so the picture lands in this view.
                    AndroidView(
                        factory = { previewView },
                        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(Spacing.large)),
                    )
                }
            }
            Text(
                text = stringResource(R.string.label_position_face_in_frame),
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

// Convert ImageProxy to Bitmap, rotated by the frame's rotation
private fun ImageProxy.toCustomBitmap(): Bitmap {
    val bitmap = toBitmap()
    val matrix = Matrix()
    matrix.postRotate(imageInfo.rotationDegrees.toFloat())
    // Rotating about the origin and fitting the result box swaps width and height for quarter
    // turns, e.g. a 640x480 frame with 90 degrees becomes 480x640; the true flag applies
    // filtering.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}
