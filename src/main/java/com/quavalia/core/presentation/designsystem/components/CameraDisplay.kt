/*
 * Shows the front camera and feeds its frames to an analyzer once permission is granted. Until
 * then the shared CameraUnavailable layout stands in, the same one the static preview uses. After
 * the grant, one remembered PreviewView, analysis use case and single-thread executor are built
 * and bound to the front camera on the composition's lifecycle owner. They are torn down when the
 * composable leaves.
 */
package com.quavalia.core.presentation.designsystem.components

import android.Manifest
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.quavalia.core.presentation.designsystem.NoCamera
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.RemoteClockingBlack
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.designsystem.Spacing
import java.util.concurrent.Executors

/**
 * Live preview of the front camera with every frame handed to [cameraAnalyzer]. Without the
 * camera permission it asks for it once and shows [permissionDeniedText] in place of the camera.
 */
@Composable
fun CameraDisplay(
    cameraAnalyzer: ImageAnalysis.Analyzer,
    permissionDeniedText: String,
    modifier: Modifier = Modifier,
) {
    // Remembered, so a change in the permission status recomposes this function.
    val cameraPermission = rememberPermissionState(Manifest.permission.CAMERA)

    // Keyed on the granted flag, so while this stays in composition the request goes out on first
    // composition without permission and not again until the flag changes.
    LaunchedEffect(cameraPermission.status.isGranted) {
        if (!cameraPermission.status.isGranted) {
            cameraPermission.launchPermissionRequest()
        }
    }

    // Returning early means no camera objects are created without permission; a later grant
    // recomposes into the camera path below.
    if (!cameraPermission.status.isGranted) {
        CameraUnavailable(text = permissionDeniedText, modifier = modifier) {
            // Lets the user ask again after dismissing the first request.
            TextButton(onClick = { cameraPermission.launchPermissionRequest() }) {
                Text(text = stringResource(R.string.enable_camera_permissions))
            }
        }
        return
    }

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single thread, so the analyzer never runs on two frames at once; remembered, so it
    // survives recomposition.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val previewView = remember { PreviewView(context) }
    // Kept so disposal can unbind. It stays null until the provider arrives, and disposal before
    // then unbinds nothing.
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    // While the analyzer is busy, older frames are dropped and only the newest waits.
    val imageAnalysis = remember {
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }

    // Keyed on the analyzer, so a new analyzer replaces the old one on the same executor.
    DisposableEffect(cameraAnalyzer) {
        imageAnalysis.setAnalyzer(cameraExecutor, cameraAnalyzer)
        ImageAnalysisDisposable(imageAnalysis)
    }

    LaunchedEffect(Unit) {
        val provider = context.loadCameraProvider()
        cameraProvider.value = provider
        val preview = Preview.Builder().build()
        preview.surfaceProvider = previewView.surfaceProvider
        // The process-wide provider may still hold use cases from elsewhere, so they are cleared
        // before the preview and analysis are bound together to the front camera.
        provider.unbindAll()
        provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, imageAnalysis)
    }

    // Stop delivering frames, release the camera, then stop the analysis thread.
    DisposableEffect(Unit) {
        onDispose {
            // Clearing first keeps frames from reaching the analyzer during unbinding, and
            // shutdown lets an analysis already running finish instead of interrupting it.
            imageAnalysis.clearAnalyzer()
            cameraProvider.value?.unbindAll()
            cameraExecutor.shutdown()
        }
    }

    // The factory hands back the remembered view, so recomposition never creates a second one.
    AndroidView(
        factory = { previewView },
        modifier = modifier,
    )
}

/**
 * The static stand-in for the camera in previews and the layout inspector: the no-camera icon on
 * black.
 */
@Composable
fun CameraDisplayPreview(
    modifier: Modifier = Modifier,
) {
    // fillMaxSize keeps the placeholder filling its slot, as the camera would.
    CameraUnavailable(text = null, modifier = modifier.fillMaxSize())
}

/**
 * Shared by the denied state and the placeholder. A null text shows only the icon, and the action
 * slot is empty by default.
 */
@Composable
private fun CameraUnavailable(
    text: String?,
    modifier: Modifier = Modifier,
    action: @Composable () -> Unit = {},
) {
    Box(
        modifier = modifier.background(RemoteClockingBlack),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = NoCamera,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = RemoteClockingWhite,
            )
            if (text != null) {
                Text(
                    text = text,
                    color = RemoteClockingWhite,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // Placed below the message, so the permission button sits under the text.
            action()
        }
    }
}

/**
 * Fully qualified because Preview in this file names the CameraX use case.
 */
@androidx.compose.ui.tooling.preview.Preview
@Composable
private fun CameraDisplayPreviewPreview() {
    RemoteClockingTheme {
        CameraDisplayPreview()
    }
}
