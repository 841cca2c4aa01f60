/*
 * Face enrolment UI in two forms: a modal bottom sheet that shows a live camera preview with a
 * coloured border and a message for each frame assessment, a head-pose guide, name and surname
 * fields and a device editor, and a dialog that hosts a step-by-step enrolment sequence. The sheet
 * follows the caller's open flag through a LaunchedEffect, while a local showSheet flag keeps it
 * composed until its hide animation finishes; each user dismissal hides the sheet first and calls
 * onDismiss after. The dialog keeps the current step, template and image Uri in remembered state,
 * moves between steps only through one callback, and resets all three before passing cancellation
 * or confirmation to the caller.
 */
package com.quavalia.biometrics.presentation.common

// Registration dialogs of other versions, from the first commit's RegisterFaceTemplateDialog.kt and its
// .4 and .6 pieces: the older face enrolment sheet (device selection, name and surname fields), another
// project's RegisterUserBiometricsDialog and a preview of a capturing status no version has. Nothing calls
// them and they need classes that exist in no version, so this file stays out of the build (pom.xml).

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quavalia.biometrics.R
import com.quavalia.biometrics.presentation.face_template_manager.RegistrationProcessState
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.authenticator.FaceRegistrationTargetProfile
import com.quavalia.core.presentation.designsystem.InhibitDisplaySleepHelper
import com.quavalia.core.presentation.designsystem.remoteClockingAmberMain
import com.quavalia.core.presentation.designsystem.remoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.remoteClockingGreenMain
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import com.quavalia.core.presentation.designsystem.AppTheme
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.check
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.feature.biometrics.presentation.R as PresentationR
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * Almost all state is hoisted: frame results, registration progress, camera direction and flash
 * come in as parameters, and every control only reports through a callback, so the sheet changes
 * when the caller passes new values. Only sheet visibility is held here, and the name and surname
 * fields write into registrationProcessState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterFaceTemplateDialog(
    registrationProcessState: RegistrationProcessState,
    registrationState: FaceRegistrationServiceState.Registering?,
    frameAssessmentResult: FaceRegistrationFrameAssessmentResult,
    open: Boolean,
    cameraDirection: String,
    isRegistering: Boolean,
    onStartRegistration: () -> Unit,
    onDismiss: () -> Unit,
    onConfirmEnrol: (Long) -> Unit,
    onProcessFrame: (Bitmap) -> Unit,
    onFlipCameraDirection: () -> Unit,
    flashEnabled: Boolean = false,
    onToggleFlash: () -> Unit = {},
) {
    // Before a registration state exists, the guide shows the forward-facing profile.
    val targetProfile = registrationState?.targetProfile ?: FaceRegistrationTargetProfile.ProfileForward
    // True when Compose tooling renders a preview; the window lookup below depends on it, since a
    // preview context is not guaranteed to be a ComponentActivity.
    val isPreview = LocalInspectionMode.current
    val context = LocalContext.current
    // With skipPartiallyExpanded, show() opens the sheet straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Tied to this composition rather than to the LaunchedEffect below, so a show or hide already
    // running keeps going when a new open value restarts the effect, and is cancelled only when
    // the dialog leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Kept apart from `open` so the sheet can stay composed during its hide animation. Being
    // saveable, it survives configuration changes.
    var showSheet by rememberSaveable { mutableStateOf(false) }

    // No window is available in preview mode
    val window = remember {
        // Outside preview the context must be a ComponentActivity, or this cast throws.
        if (isPreview) null else {
            (context as ComponentActivity).window
        }
    }

    // The `when` covers every assessment result, so a new result must be given a colour here and a
    // message below.
    val indicationColor = when (frameAssessmentResult) {
        // Each result maps to one of three design-system colours, and the message further down
        // maps the same three results to text; for example Waiting gives the Waiting colour with
        // "No Face Detected".
        FaceRegistrationFrameAssessmentResult.Waiting -> remoteClockingBlueMain
        FaceRegistrationFrameAssessmentResult.Tracking -> remoteClockingGreenMain
        FaceRegistrationFrameAssessmentResult.OnePerson -> remoteClockingAmberMain
    }
    // Fades the border between those colours instead of switching at once, so results that change
    // from frame to frame blend rather than flash.
    val animatedColor by animateColorAsState(
        targetValue = indicationColor,
        label = "Shadow Color Animation"
    )
    // Any value other than "back", including an unexpected string, selects the front lens.
    val lensFacing = if (cameraDirection == "back") CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
    // The flash button is enabled only on the back camera.
    val flashAllowed = cameraDirection == "back"
    // Keep the sheet visibility in step with the open flag
    LaunchedEffect(open) {
        if (open) {
            // Set before show() so the sheet is composed and has something to animate in.
            showSheet = true
            // Launched instead of awaited, so the effect returns at once while the animation runs
            // in the remembered scope.
            coroutineScope.launch { sheetState.show() }
        } else {
            // Closing because the caller set open to false does not call onDismiss;
            // invokeOnCompletion clears showSheet whether hide() ends normally or is cancelled.
            coroutineScope.launch {
                sheetState.hide()
            }.invokeOnCompletion { showSheet = false }
        }
    }

    // While showSheet is false nothing below is composed, including the back handler and the
    // display-sleep helper.
    if (showSheet) {
        // The display is kept awake only while the sheet is shown and a window exists.
        if (window != null) {
            InhibitDisplaySleepHelper(window = window)
        }
        // Called for a swipe down or a tap outside the sheet. The sheet is hidden first, then
        // showSheet is cleared and onDismiss runs, so the caller hears of the dismissal only after
        // the animation ends.
        ModalBottomSheet(
            onDismissRequest = {
                coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                    showSheet = false
                    onDismiss()
                }
            },
            sheetState = sheetState
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp, start = 24.dp, end = 24.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Enrol Face",
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center
                    )
                }
                // The preview gets the chosen lens, the torch flag and onProcessFrame, passed
                // through unchanged; the modifiers give it a fixed 300 dp height and a 4 dp border
                // in the animated assessment colour, clipped to 4 dp rounded corners.
                showCameraPreview(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.dp)
                        .padding(vertical = 16.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(width = 4.dp, color = animatedColor),
                    lensFacing = lensFacing,
                    enableTorch = flashEnabled,
                    onProcessFrame = onProcessFrame
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Disabled on the front camera, so the torch can only be toggled while the
                    // back lens is selected; the icon still reflects flashEnabled either way.
                    IconButton(
                        onClick = onToggleFlash,
                        enabled = flashAllowed,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        // The icon follows the flashEnabled parameter, not the camera's torch
                        // state, so it changes only once the caller updates that flag.
                        Icon(
                            painter = painterResource(if (flashEnabled) R.drawable.outline_flashlight_on_24 else R.drawable.outline_flashlight_off_24),
                            contentDescription = "Toggle Flash"
                        )
                    }
                    Column(
                        modifier = Modifier.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            when (frameAssessmentResult) {
                                FaceRegistrationFrameAssessmentResult.Waiting ->
                                    "No Face Detected"
                                // With a Registering state at currentTargetProfileIndex 1 and
                                // maxSnapshots 3 this reads "Tracking 2/3", the index being shown
                                // one-based; with no Registering state it is just "Tracking " with
                                // a trailing space.
                                FaceRegistrationFrameAssessmentResult.Tracking ->
                                    "Tracking " + (registrationState?.let{"${it.currentTargetProfileIndex + 1}/${it.maxSnapshots}"} ?: "")
                                FaceRegistrationFrameAssessmentResult.OnePerson ->
                                    "1 Person in Frame Required"
                            }
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Icon(
                            painter = painterResource(R.drawable.outline_cameraswitch_24),
                            contentDescription = "Camera Direction"
                        )
                    }
                    IconButton(onClick = onFlipCameraDirection) {
                        // A scaleX of -1 mirrors the flip icon horizontally; a scaleY of 1 leaves
                        // its height unchanged.
                        Icon(
                            modifier = Modifier.scale(scaleX = -1f, scaleY = 1f),
                            painter = painterResource(R.drawable.outline_flip_camera_android_24),
                            contentDescription = "Flip Camera Direction"
                        )
                    }
                }
                Text(
                    text = "Position your face as follows:",
                    style = MaterialTheme.typography.titleSmall
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The rotation passed to Utilities.rotationScaleFactor depends on the target
                    // profile: 270 for ProfileLeft, 90 for ProfileRight and 0 for every other
                    // profile, including ProfileForward, with a 180/130 width-to-height ratio; the
                    // result is applied through Modifier.scale.
                    Image(
                        modifier = Modifier.height(80.dp).scale(Utilities.rotationScaleFactor(
                            rotation = when(targetProfile) {
                                FaceRegistrationTargetProfile.ProfileLeft -> 270f
                                FaceRegistrationTargetProfile.ProfileRight -> 90f
                                else -> 0f
                            },
                            whRatio = 180f/130f
                        )),
                        bitmap = Utilities.sampleProfileImage.asImageBitmap(),
                        contentDescription = "profile sample"
                    )
                    // Shares targetProfile with the sample image, and weight(1f) gives it all the
                    // row width the image leaves.
                    FaceTiltIndicator(
                        modifier = Modifier.weight(1f),
                        targetProfile = targetProfile
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Enabled at all times while enrolling, so the "Enrolling" label and wait
                    // indicator stay readable. Otherwise it needs a selected device, a Registering
                    // state, non-empty name and surname, and no remaining work on the current
                    // item. The `is` check also smart-casts registrationState so `works` can be
                    // read. A name of only spaces still counts as non-empty.
                    val registerButtonIsEnabled =
                        isRegistering || (registrationProcessState.selectedDevice != null
                                && registrationState is FaceRegistrationServiceState.Registering && registrationProcessState.name.isNotEmpty() && registrationProcessState.surname.isNotEmpty()
                                && registrationState.works.currentWorkItemRemaining == 0)
                    // Tapping only reports through onStartRegistration; the Enrolling label and
                    // spinner appear once the caller passes isRegistering as true.
                    Button(
                        onClick = onStartRegistration,
                        enabled = registerButtonIsEnabled
                    ) {
                        Text(
                            if (isRegistering) "Enrolling"
                            else "Enrol"
                        )
                        // The Spacer and NetworkWaitIndicator sit inside the button next to the
                        // label, and only while isRegistering is true.
                        if (isRegistering) {
                            Spacer(modifier = Modifier.width(4.dp))
                            NetworkWaitIndicator()
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both fields read from and write straight into registrationProcessState, the
                    // same name and surname values the enable check above tests.
                    TextField(
                        value = registrationProcessState.name,
                        onValueChange = { registrationProcessState.name = it },
                        label = { Text("Name") },
                        singleLine = true,
                        modifier = Modifier
                            .weight(1f)
                            .padding(8.dp)
                    )
                    TextField(
                        value = registrationProcessState.surname,
                        onValueChange = { registrationProcessState.surname = it },
                        label = { Text("Surname") },
                        singleLine = true,
                        modifier = Modifier
                            .weight(1f)
                            .padding(8.dp)
                    )
                }
                    // The editor gets the Registering state's device as its current value and the
                    // selected device's model as the listed id; enableParameterChange is false,
                    // and the Long from a confirmed selection goes to onConfirmEnrol unchanged.
                    buildDeviceSettingEditor(
                        registrationProcessState = registrationProcessState,
                        onConfirmDeviceSelection = { onConfirmEnrol(it) },
                        modifier = Modifier,
                        currentValue = registrationState?.device,
                        listedDeviceId = registrationProcessState.selectedDevice?.model,
                        enableParameterChange = false)
            }
        }
        // Registered only while the sheet is shown, so back presses reach the rest of the screen
        // once it closes.
        BackHandler {
            // Follows the same hide, clear and onDismiss order as onDismissRequest above, so back
            // presses and swipe dismissals look the same to the caller.
            coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                showSheet = false
                onDismiss()
            }
        }
    }
}

/**
 * Hosts RegisterFaceTemplateSequence in a dialog; this function owns which enrolment step is shown
 * and the last template and image Uri, while capture, cropping and template generation happen
 * through the caller's callbacks.
 */
@Composable
fun RegisterUserBiometricsDialog(
    initialState: EnrolmentState.Initialise,
    onRequestOpenCamera: () -> Unit,
    onImageCapturedForTemplateGeneration:
        (image: Any,
            onCropped: (uri: Uri?) -> Unit
        ) -> Unit,
    onTemplateGenerated: (faceTemplate: FloatArray?, image: Uri?) -> Unit,
    onConfirmEnrol: () -> Unit,
    onCancel: () -> Unit,
    onFaceDetectionEvent: (FaceDetectionEvent) -> Unit,
) {
    val colors = MaterialTheme.colorScheme

    // The state the dialog starts in and the one every reset returns to.
    val initial: EnrolmentState = initialState
    // Kept with remember, not rememberSaveable, so these values survive recomposition but are lost
    // on a configuration change or when the dialog leaves composition.
    var uiState by remember { mutableStateOf<EnrolmentState>(initial) }
    // Set by setTemplateAndImageUri and set back to null on every reset, alongside image.
    var faceTemplate by remember { mutableStateOf<FloatArray?>(null) }
    var image by remember { mutableStateOf<Uri?>(null) }

    // The sequence can move between steps only through this callback.
    val changeState: (EnrolmentState) -> Unit = { newState ->
        uiState = newState
    }

    // Logs before forwarding unchanged. The cropped Uri given to onCropped may be null.
    val onImageCaptured:
                (image: Any,
                 onCropped: (uri: Uri?) -> Unit
                ) -> Unit = { img, onCropped ->
        email.yahya.biometrics.domain.models.FaceTemplate.log("Calling UI onImageCapturedForTemplateGeneration")
        onImageCapturedForTemplateGeneration(img, onCropped)
    }

    // Local state is cleared before onCancel runs, so the caller's handler sees the dialog already
    // reset. Dismissal, Cancel and Confirm all pass through here.
    val onCancelEnrolment: () -> Unit = {
        // reset the state.
        uiState = initial
        faceTemplate = null
        image = null

        onCancel()
    }

    // The template and image are kept locally before being forwarded. The template may be null
    // while the image Uri is always present.
    val setTemplateAndImageUri: (faceTemplate: FloatArray?, image: Uri) -> Unit = { ft, imageUri ->
        faceTemplate = ft
        image = imageUri
        onTemplateGenerated(ft, imageUri)
    }

    // Back press and taps outside the dialog go through the same reset as Cancel, so a reopened
    // dialog never shows a half-finished enrolment.
    Dialog(
        onDismissRequest = onCancelEnrolment
    ) {
        // Gives the dialog content the theme background colour and the large corner shape.
        Surface(
            color = colors.background,
            shape = MaterialTheme.shapes.large
        ) {
            val animationVisibility by remember { mutableStateOf(true) }

            // Entry fades in over 100 ms while growing from 30% scale over 200 ms; exit fades out
            // and shrinks to 30% over 100 ms.
            AnimatedVisibility(
                visible = animationVisibility,
                enter = fadeIn(animationSpec = tween(durationMillis = 100)) + scaleIn(
                    initialScale = 0.3f, animationSpec = tween(durationMillis = 200)
                ),
                exit = fadeOut(animationSpec = tween(durationMillis = 100)) + scaleOut(
                    targetScale = 0.3f, animationSpec = tween(durationMillis = 100)
                )
            ) {
                // Confirming calls the caller's onConfirmEnrol first and then the full cancel
                // path, so the caller receives onConfirmEnrol followed by onCancel, and local
                // state is cleared after a successful enrolment too.
                RegisterFaceTemplateSequence(
                    modifier = Modifier
                        .padding(Spacing.huge)
                        .fillMaxWidth(),
                    enrolmentState = uiState,
                    onStateChange = changeState,
                    onImageCaptured = onImageCaptured,
                    onCancel = onCancelEnrolment,
                    onRequestOpenCamera = onRequestOpenCamera,
                    onTemplateGenerated = setTemplateAndImageUri,
                    onConfirmEnrol = {
                        onConfirmEnrol()
                        onCancelEnrolment()
                    },
                    onFaceDetectionEvent = onFaceDetectionEvent
                )
            }
        }
    }
}

/**
 * Shows the dialog opened at the UploadPicture step, with every caller callback a no-op.
 */
@Preview()
@Composable
private fun RegisterFaceTemplateDialogPreview() {
    AppTheme {
        RegisterUserBiometricsDialog(
            initialState = EnrolmentState.UploadPicture,
            onRequestOpenCamera = {},
            onImageCapturedForTemplateGeneration = { _, _ ->
            },
            onCancel = {},
            onConfirmEnrol = { },
            onTemplateGenerated = {_,_->},
            onFaceDetectionEvent = {_->},
        )
    }
}

/**
 * DevicePreviews renders this twice, at 1080 and 2160 px wide, both 2340 px tall at 440 dpi;
 * EnrolmentCapturingStatus is called with no arguments.
 */
@DevicePreviews
@Composable
private fun CapturingStatusPreview() {
    // Previews are wrapped in the app theme so MaterialTheme typography matches the running app.
    RemoteClockingTheme {
        EnrolmentCapturingStatus()
    }
}
