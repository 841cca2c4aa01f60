/*
 * Shows a full-height modal bottom sheet that streams front-camera frames to a caller-supplied
 * suspend callback while summarising the clock action being verified. The open flag drives the
 * sheet: FaceVerificationDialog animates it in and out and keeps a local showSheet flag so the
 * sheet stays composed until its hide animation ends. While the sheet is not heading to Hidden,
 * CameraX binds a preview and an image analyser to the lifecycle owner. Each frame is turned into
 * an upright Bitmap by toCustomBitmap before it reaches onProcessFrame. ClockContextSummary builds
 * the title, subtitle and optional lock toggle from the clock mode, direction, lookups and
 * quantity.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.Window
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.presentation.designsystem.InhibitDisplaySleepHelper
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenMain
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.CameraDisplayPreview
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.mappers.getIcon
import com.quavalia.core.presentation.designsystem.mappers.getTitle
import kotlinx.coroutines.launch
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaceVerificationDialog(
    window: Window?,
    open: Boolean,
    onDismiss: () -> Unit,
    onProcessFrame: suspend (Bitmap) -> Unit,
    clockMode: ClockMode,
    clockDirection: ClockDirection,
    lookup1: Lookup?,
    lookup2: Lookup?,
    quantity: Double,
    canLock: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps showSheet across configuration changes, while open remains the
    // caller's source of truth.
    var showSheet by rememberSaveable { mutableStateOf(false) }

    // On opening, showSheet is set before show() so the ModalBottomSheet exists to animate. On
    // closing, showSheet is cleared only after hide() completes, so the sheet slides out rather
    // than vanishing.
    LaunchedEffect(open) {
        if (open) {
            showSheet = true
            scope.launch { sheetState.show() }
        } else
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                showSheet = false
            }
    }

    if (showSheet) {
        // Runs only while the sheet is composed and a window was supplied, so its effect ends when
        // the sheet leaves composition.
        window?.let { InhibitDisplaySleepHelper(window = it) }
        ModalBottomSheet(
            onDismissRequest = {
                scope.launch { sheetState.hide() }.invokeOnCompletion {
                    // The hide can finish with the sheet still visible, for example if the user
                    // drags it back. Dismissal is reported only when the sheet really ended
                    // hidden.
                    if (!sheetState.isVisible) {
                        onDismiss()
                        showSheet = false
                    }
                }
            },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(shape = RoundedCornerShape(Spacing.small))
                    .background(color = MaterialTheme.colorScheme.surface)
                    .width(320.dp)
                    .padding(horizontal = Spacing.medium)
                    .padding(vertical = Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Scan Face",
                    style = MaterialTheme.typography.displaySmall,
                )

                // Weight 1 gives the camera circle whatever height is left after the title,
                // summary and button.
                Box(
                    modifier = Modifier
                        .weight(1F)
                        .padding(Spacing.medium)
                        .padding(vertical = Spacing.extraExtraLarge)
                        .clip(shape = CircleShape),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Tooling previews have no camera, so a static placeholder is drawn instead of
                    // binding CameraX.
                    if (LocalInspectionMode.current)
                        CameraDisplayPreview()
                    else {
                        // Once a hide starts, this block leaves composition and its
                        // DisposableEffect tears the camera down. Its remembered executor,
                        // PreviewView and provider are then forgotten, so reopening builds fresh
                        // ones.
                        if (sheetState.targetValue != SheetValue.Hidden) {
                            val context = LocalContext.current
                            val lifecycleOwner = LocalLifecycleOwner.current
                            val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
                            val previewView = remember { PreviewView(context) }
                            var cameraProvider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
                            // These are rebuilt on every recomposition, but the
                            // LaunchedEffect(Unit) below captures only the instances from the
                            // first composition.
                            val preview = Preview.Builder().build()
                            val cameraSelector = CameraSelector.Builder()
                                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                                .build()

                            // With keep-only-latest, CameraX holds back the next frame until the
                            // current ImageProxy is closed. Slow processing therefore drops frames
                            // instead of queuing them.
                            val imageAnalysis = remember {
                                ImageAnalysis.Builder()
                                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                    .build()
                            }

                            // Hands every analysed camera frame, upright, to onProcessFrame
                            LaunchedEffect(imageAnalysis) {
                                // The analyser runs on cameraExecutor and converts the frame
                                // there. The conversion happens before the coroutine starts, so
                                // the bitmap is ready even if processing is delayed.
                                imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                                    val bitmap = imageProxy.toCustomBitmap()
                                    // This launches in the LaunchedEffect's scope, so pending
                                    // processing is cancelled when the effect leaves composition.
                                    launch {
                                        try {
                                            onProcessFrame(bitmap)
                                        } finally {
                                            // The close happens in finally, so it runs even if
                                            // onProcessFrame throws or is cancelled. Without it,
                                            // keep-only-latest would deliver no further frames.
                                            imageProxy.close()
                                        }
                                    }
                                }
                            }

                            // Binds preview and analysis to the lifecycle once the provider is ready
                            LaunchedEffect(Unit) {
                                // The provider's future is turned into a suspension. The listener
                                // runs on the main executor, so get() returns an already completed
                                // value and the binding below happens on the main thread.
                                val provider = suspendCancellableCoroutine<ProcessCameraProvider> { continuation ->
                                    val providerFuture = ProcessCameraProvider.getInstance(context)
                                    providerFuture.addListener(
                                        { continuation.resume(providerFuture.get()) },
                                        ContextCompat.getMainExecutor(context),
                                    )
                                }
                                // The provider is stored so onDispose can unbind it. Until this
                                // point it is null.
                                cameraProvider = provider
                                preview.setSurfaceProvider(previewView.surfaceProvider)
                                // Any use cases already bound to this provider are cleared first,
                                // so the front-camera preview and analysis are the only ones
                                // attached.
                                provider.unbindAll()
                                provider.bindToLifecycle(
                                    lifecycleOwner,
                                    cameraSelector,
                                    preview,
                                    imageAnalysis,
                                )
                            }

                            // Teardown order matters: the analyser is detached before unbinding
                            // and before the executor stops accepting work. If disposal happens
                            // before the provider arrives, cameraProvider is still null and
                            // nothing is unbound. The effect above is cancelled at the same
                            // moment, so its pending bind never runs.
                            DisposableEffect(Unit) {
                                onDispose {
                                    imageAnalysis.clearAnalyzer()
                                    cameraProvider?.unbindAll()
                                    cameraExecutor.shutdown()
                                }
                            }

                            // The factory returns the remembered PreviewView, so the surface
                            // provider set in the binding effect points at this same view.
                            AndroidView(
                                factory = { previewView },
                                modifier = Modifier
                                    .size(256.dp)
                                    .clip(shape = CircleShape)
                            )
                        }
                    }
                }
                ClockContextSummary(
                    clockMode = clockMode,
                    clockDirection = clockDirection,
                    quantity = quantity,
                    lookup1 = lookup1,
                    lookup2 = lookup2,
                    canLock = canLock,
                    isLocked = isLocked,
                    onToggleLock = onToggleLock,
                )
                // This only calls onDismiss; it does not animate the sheet itself, unlike the back
                // and swipe paths.
                RCActionButton(text = "Cancel", onClick = { onDismiss() })
            }

            // Back always reports dismissal after the hide finishes, without the isVisible check
            // used by onDismissRequest.
            BackHandler {
                scope.launch { sheetState.hide() }.invokeOnCompletion {
                    onDismiss()
                    showSheet = false
                }
            }
        }
    }
}

@Composable
fun ClockContextSummary(
    clockMode: ClockMode,
    clockDirection: ClockDirection,
    quantity: Double,
    lookup1: Lookup? = null,
    lookup2: Lookup? = null,
    canLock: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit,
) {
    val title = clockMode.getTitle()
    // Only Piecework and Weighing produce a quantity label. For every other mode it is empty, so a
    // Mark subtitle for such a mode starts with " - ".
    val quantityLabel = when (clockMode) {
        ClockMode.Piecework -> quantity.formatAsUnits() + " units"
        ClockMode.Weighing -> quantity.formatAsWeight()
        else -> ""
    }
    // For example, JobCosting with In gives "Clock In - <lookup1 description> / <lookup2
    // description>". A null lookup is interpolated as the text "null". Mark outside JobCosting
    // shows the quantity label instead of "Job Complete".
    val subtitle = when (clockDirection) {
        ClockDirection.Auto ->
            if (clockMode is ClockMode.JobCosting)
            "Auto - ${lookup1?.description} / ${lookup2?.description}"
            else
                "Auto"
        ClockDirection.In ->
            if (clockMode is ClockMode.JobCosting)
                "Clock In - ${lookup1?.description} / ${lookup2?.description}"
            else
                "Clock In"
        ClockDirection.Out ->
            if (clockMode is ClockMode.JobCosting)
                "Clock Out - ${lookup1?.description} / ${lookup2?.description}"
            else
                "Clock Out"
        ClockDirection.Mark ->
            if (clockMode is ClockMode.JobCosting)
                "Job Complete - ${lookup1?.description} / ${lookup2?.description}"
            else
                "$quantityLabel - ${lookup1?.description} / ${lookup2?.description}"
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Icon(
                imageVector = clockMode.getIcon(),
                contentDescription = null,
            )

            Column(
                modifier = Modifier.weight(1F),
                verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The toggle appears only when canLock is true. Locked uses the brand green with white
            // content, and unlocked falls back to the theme's surface colours.
            if (canLock) {
                IconButton(
                    onClick = onToggleLock,
                    colors = IconButtonDefaults.iconButtonColors().copy(
                        containerColor = when (isLocked) {
                            true -> RemoteClockingGreenMain
                            false -> MaterialTheme.colorScheme.surface
                        },
                        contentColor = when (isLocked) {
                            true -> RemoteClockingWhite
                            false -> MaterialTheme.colorScheme.onSurface
                        },
                    )
                ) {
                    lockIcon(isLocked = isLocked)
                }
            }
        }
    }
}

@androidx.compose.ui.tooling.preview.Preview
@Composable
private fun ClockContextSummaryTAPreview() {
    RemoteClockingTheme {
    }
}

/**
 * The frame is rotated by the sensor-reported rotationDegrees, so, for example, a 640x480 frame
 * with rotation 270 becomes a 480x640 upright bitmap. Filtering is enabled so rotated pixels are
 * interpolated.
 */
internal fun ImageProxy.toCustomBitmap(): Bitmap {
    val bitmapImage = this.toBitmap()

    val matrix = Matrix()
    matrix.postRotate(imageInfo.rotationDegrees.toFloat())
    // createBitmap with a matrix returns a new bitmap sized to the rotated bounds. The source
    // spans the whole frame, from 0,0 to its full width and height.
    return Bitmap.createBitmap(bitmapImage, 0, 0, bitmapImage.width, bitmapImage.height, matrix, true)
}
