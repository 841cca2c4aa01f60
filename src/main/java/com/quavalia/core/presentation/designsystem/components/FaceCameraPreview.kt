/*
 * Shows a live CameraX preview for face capture and turns each analysed frame into a bitmap, which
 * is handed to the caller on one background thread. The analyzer and the freeze effect share
 * displayLock, frozenFlag and latestDisplay. When the camera is frozen, the last bitmap handed on
 * is drawn over the live preview. Binding the camera sets the camera state, and the torch and
 * metering effects then run against that bound camera. Separate disposable effects handle screen
 * brightness, the light sensor and the final release of camera resources. Each effect is keyed so
 * that it restarts or cleans up when its input changes.
 */
package com.quavalia.core.presentation.designsystem.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.presentation.designsystem.toCustomBitmap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Live camera for face capture: the preview of the [lensFacing] camera, with every analysed frame
 * handed upright (mirrored for the front lens) to [onProcessFrame].
 *
 * While [freezeCamera] is true no frame is handed on and the last one stays on screen. [exposure]
 * meters auto-exposure on the face, unless [flashMetadataLocked] holds the exposure while the
 * flash is on. [flashEnabled] lights the torch; a lens without a flash unit lights the screen at
 * full brightness instead, and the previous brightness returns when the preview leaves. While
 * shown, the light sensor's readings are published to AmbientLight.
 */
@Composable
fun FaceCameraPreview(
    lensFacing: Int,
    exposure: FaceExposureTarget?,
    freezeCamera: Boolean,
    flashEnabled: Boolean,
    onProcessFrame: (Bitmap) -> Unit,
    modifier: Modifier = Modifier,
    flashMetadataLocked: Boolean = false,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer is registered once per lens, and rememberUpdatedState lets it always call the
    // newest onProcessFrame without registering it again.
    val currentOnProcessFrame by rememberUpdatedState(onProcessFrame)

    // There is one thread, so frames are analysed one at a time and in order, and the callback
    // never runs concurrently with itself.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    val previewView = remember { PreviewView(context) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    // The analyzer converts and hands on each frame while holding this lock. Setting the freeze
    // flag therefore waits for any frame that is still in flight, and no frame slips through after
    // a freeze begins.
    val displayLock = remember { Any() }
    // This holds the last bitmap handed on. The freeze effect shows it as the still frame.
    val latestDisplay = remember { AtomicReference<Bitmap?>(null) }
    val frozenFlag = remember { AtomicBoolean(false) }
    var frozenFrame by remember { mutableStateOf<Bitmap?>(null) }

    val imageAnalysis = remember {
        // If the analyzer is still busy, older frames are dropped and only the newest one waits,
        // so a slow callback never builds up a backlog.
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }

    // The freeze is set under displayLock, the lock the teardown takes, so no frame is handed on
    // once either has set it.
    LaunchedEffect(freezeCamera) {
        synchronized(displayLock) {
            frozenFlag.set(freezeCamera)
        }
        // When freezing, the overlay shows the last frame that was handed on. When unfreezing, it
        // becomes null, which removes the overlay and shows the live preview again.
        frozenFrame = if (freezeCamera) latestDisplay.get() else null
    }

    // The effect is keyed on lensFacing, so a lens switch registers a new analyzer that mirrors
    // frames for the new lens.
    DisposableEffect(imageAnalysis, lensFacing) {
        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
            try {
                synchronized(displayLock) {
                    if (!frozenFlag.get()) {
                        val bitmap = imageProxy.toCustomBitmap(lensFacing)
                        latestDisplay.set(bitmap)
                        currentOnProcessFrame(bitmap)
                    }
                }
            } finally {
                // The proxy is closed even if conversion or the callback throws. CameraX delivers
                // no further frames until each proxy is closed.
                imageProxy.close()
            }
        }
        ImageAnalysisDisposable(imageAnalysis)
    }

    // Binds preview and analysis for the chosen lens once the provider is ready.
    LaunchedEffect(lensFacing) {
        val provider = context.loadCameraProvider()
        cameraProvider.value = provider
        val preview = Preview.Builder().build()
        preview.surfaceProvider = previewView.surfaceProvider
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()
        // Unbinding everything first releases the previous lens's use cases before the newly
        // selected lens is bound.
        provider.unbindAll()
        // Setting the camera state restarts the torch and metering effects, which are both keyed
        // on the bound camera.
        camera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
    }

    LaunchedEffect(camera, flashEnabled) {
        val boundCamera = camera ?: return@LaunchedEffect
        // A lens without a flash unit never gets the torch. The screen-flash branch below lights
        // that case instead.
        if (boundCamera.cameraInfo.hasFlashUnit()) {
            boundCamera.cameraControl.enableTorch(flashEnabled)
        }
    }

    LaunchedEffect(camera, exposure, flashMetadataLocked) {
        val boundCamera = camera ?: return@LaunchedEffect
        // Metering is skipped while the flash holds the exposure, so a new face position cannot
        // change it.
        if (exposure == null || flashMetadataLocked) return@LaunchedEffect
        // A factory of width 1 and height 1 makes the point coordinates normalised. For example, a
        // centre of (0.5, 0.4) with size 0.3 meters a region 0.3 of the frame wide around that
        // point.
        val meteringPoint = SurfaceOrientedMeteringPointFactory(1f, 1f).createPoint(
            exposure.centerXNormalized,
            exposure.centerYNormalized,
            exposure.size,
        )
        // FLAG_AE asks for auto-exposure metering only, so focus and white balance are left alone.
        boundCamera.cameraControl.startFocusAndMetering(
            FocusMeteringAction.Builder(meteringPoint, FocusMeteringAction.FLAG_AE).build()
        )
    }

    // A safe call on a camera that is not yet bound gives null, and null == false is false. So the
    // screen never goes bright before a camera is bound and known to lack a flash unit.
    val screenFlash = flashEnabled && camera?.cameraInfo?.hasFlashUnit() == false
    // The activity's window is found by unwrapping the context chain. The lookup runs only when
    // the context changes.
    val window = remember(context) { context.findActivity()?.window }
    DisposableEffect(window, screenFlash) {
        if (window != null && screenFlash) {
            // The brightness is read before it is overwritten, so the value restored on dispose is
            // the one in effect before the flash.
            val previous = window.attributes.screenBrightness
            window.attributes = window.attributes.apply { screenBrightness = 1f }
            ScreenBrightnessRestore(window, previous)
        } else {
            // With no window, or when no screen flash is needed, nothing is changed and there is
            // nothing to undo.
            onDispose { }
        }
    }

    // The owner key lets AmbientLight drop exactly this preview's reading when it leaves.
    val ambientLux = remember { mutableFloatStateOf(Float.NaN) }
    // The Unit key means the sensor is registered once, when the preview enters composition, and
    // released when it leaves.
    DisposableEffect(Unit) {
        // A fresh object has an identity of its own, which is what lets this preview's reading be
        // told apart from any other preview's.
        val owner = Any()
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        // On a device without a light sensor, nothing is registered, but the owner still gets a
        // disposable.
        if (lightSensor == null) {
            OwnerClearDisposable(owner)
        } else {
            val listener = AmbientLightSensorListener(owner, ambientLux)
            sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
            SensorListenerDisposable(sensorManager, listener, owner)
        }
    }

    DisposableEffect(Unit) {
        // This runs once for the whole preview and hands the shared lock, executor, frame holder,
        // flag and provider to a single teardown.
        CameraResourcesDisposable(
            displayLock = displayLock,
            cameraExecutor = cameraExecutor,
            latestDisplay = latestDisplay,
            frozenFlag = frozenFlag,
            cameraProvider = cameraProvider,
        )
    }

    Box(modifier = modifier) {
        // The factory returns the remembered PreviewView, so the same view, with its surface
        // provider already attached, is reused across recompositions.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        // A bitmap received through onProcessFrame may already have been recycled by its receiver.
        // A recycled frame is skipped rather than drawn.
        frozenFrame?.takeIf { !it.isRecycled }?.let { frame ->
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * The function walks down through ContextWrapper layers, such as a theme wrapper, until it reaches
 * an Activity. It returns null if the chain ends without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
