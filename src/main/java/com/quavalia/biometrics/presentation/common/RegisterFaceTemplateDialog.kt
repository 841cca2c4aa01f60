/*
 * Runs face enrolment inside a full-height modal bottom sheet. While capturing, a circular live
 * camera view sends each frame to onProcessFrame, and instruction chips follow the frame
 * assessment and target head pose in the registration state. After capture,
 * registrationProcessState picks a processing spinner, a success screen or a failure screen. The
 * composables hold no registration logic of their own: they read the state passed in and report
 * user actions through callbacks. A local flag controls whether the sheet exists; it opens once
 * live preview is allowed and closes only after the dismiss request's hide animation ends.
 */
package com.quavalia.biometrics.presentation.common

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Loop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quavalia.biometrics.presentation.face_template_manager.RegistrationProcessState
import com.quavalia.core.domain.authenticator.FaceRegistrationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.FaceRegistrationServiceState
import com.quavalia.core.domain.authenticator.FaceRegistrationTargetProfile
import com.quavalia.core.presentation.designsystem.R as DesignSystemR
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.CameraDisplayPreview
import com.quavalia.core.presentation.designsystem.components.FaceCameraPreview
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.FlashOff
import com.quavalia.core.presentation.designsystem.FlashOn
import com.quavalia.core.presentation.designsystem.RemoteClockingBlack
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.feature.biometrics.presentation.R
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreyLight
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import androidx.compose.ui.text.style.TextAlign
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Check
import android.content.Context
import androidx.compose.foundation.layout.Spacer
import com.quavalia.core.domain.authenticator.FaceRegistrationCaptureFailureReason
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.ui.UiText
import androidx.compose.material3.CircularProgressIndicator
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueLighter

/**
 * Renders nothing until showSheet turns true. registrationState may be null before registration
 * starts; the hint and pose chip then fall back to Waiting and ProfileForward, and the camera gets
 * a null exposure. onToggleFlash and onFlipCameraDirection only report taps, so nothing changes on
 * screen until the caller passes back new flashEnabled or lensFacing values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterFaceTemplateDialog(
    livePreviewAllowed: Boolean,
    registrationState: FaceRegistrationServiceState.Registering?,
    isRegistering: Boolean,
    sheetState: SheetState,
    registrationProcessState: RegistrationProcessState,
    flashAllowed: Boolean,
    flashEnabled: Boolean,
    lensFacing: Int,
    onToggleFlash: () -> Unit,
    onFlipCameraDirection: () -> Unit,
    onProcessFrame: (Bitmap) -> Unit,
    onStartRegistration: () -> Unit,
    onConfirmEnrol: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // This gate is separate from sheetState, so a dismissed sheet leaves composition entirely. It
    // starts false, so nothing shows on first composition.
    var showSheet by remember { mutableStateOf(false) }

    // Keyed on livePreviewAllowed, so the sheet opens each time the flag turns true. Turning false
    // does not close an open sheet, because only the dismiss path resets showSheet.
    LaunchedEffect(livePreviewAllowed) {
        if (livePreviewAllowed) showSheet = true
    }

    // A scope is needed because sheetState.hide() suspends and the dismiss callback is not a
    // coroutine.
    val coroutineScope = rememberCoroutineScope()
    // The ring border and its drop shadow share this one colour. It starts transparent.
    var animatedColor by remember { mutableStateOf(Color.Transparent) }

    // With no registration state yet, this falls back to Waiting, so the hint asks the user to
    // position their face.
    val frameAssessmentResult = registrationState?.assessment ?: FaceRegistrationFrameAssessmentResult.Waiting
    // ProfileForward matches the indicator's own starting profile, so no turn prompt or sound
    // appears before registration state arrives.
    val targetProfile = registrationState?.targetProfile ?: FaceRegistrationTargetProfile.ProfileForward

    if (showSheet)
        // fillMaxSize makes the sheet take the whole screen height instead of wrapping its
        // content.
        ModalBottomSheet(
            onDismissRequest = {
                coroutineScope
                    .launch {
                        // Slides the sheet down first; the dismiss callback waits until this
                        // coroutine completes.
                        sheetState.hide()
                    }
                    .invokeOnCompletion {
                        // invokeOnCompletion also runs if the hide is cancelled, for example by a
                        // new drag. The isVisible check lets onDismiss and the flag reset happen
                        // only when the sheet really ended hidden.
                        if (!sheetState.isVisible) {
                            onDismiss()
                            showSheet = false
                        }
                    }
            },
            containerColor = MaterialTheme.colorScheme.surface,
            sheetState = sheetState,
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.surface)
                    .width(320.dp)
                    .padding(horizontal = Spacing.medium)
                    .padding(vertical = Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Picks the whole sheet body from the process state. Capturing shows the camera
                // UI, the three status states each show their own screen, and any other state
                // leaves the body empty.
                when (registrationProcessState) {
                    is RegistrationProcessState.Capturing -> {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                text = stringResource(R.string.register_face),
                                style = MaterialTheme.typography.displaySmall,
                            )
                        }
                        // weight(1f) gives the camera area all the height left over after the
                        // title, instructions and buttons, and centres the ring in it.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A 250 dp ring whose 5 dp border and glow both use animatedColor. The
                            // glow's radial gradient runs from that colour at full alpha in the
                            // centre to fully transparent at the edge.
                            Box(
                                modifier = Modifier
                                    .size(250.dp)
                                    .border(5.dp, animatedColor, CircleShape)
                                    .dropShadow(
                                        CircleShape,
                                    ) {
                                        brush = Brush.radialGradient(
                                            0f to animatedColor.copy(alpha = 1f),
                                            1f to animatedColor.copy(alpha = 0f),
                                        )
                                        radius = 250f
                                        spread = 40f
                                        offset = Offset.Zero
                                    },
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // Clipped to a circle so the rectangular camera feed shows as a
                                // round window on black. sheetState.targetValue becomes Hidden as
                                // soon as a hide starts, so the camera leaves composition at the
                                // start of the slide-down, not at its end.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(CircleShape)
                                        .background(RemoteClockingBlack),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    // Static placeholder in previews; the live camera only runs while the sheet is shown
                                    if (LocalInspectionMode.current)
                                        CameraDisplayPreview()
                                    else if (sheetState.targetValue != SheetValue.Hidden)
                                        // flashEnabled is passed only when flash is both allowed
                                        // and switched on. flashMetadataLocked follows flashEnabled alone.
                                        FaceCameraPreview(
                                            lensFacing = lensFacing,
                                            exposure = registrationState?.exposure,
                                            freezeCamera = false,
                                            flashEnabled = flashEnabled && flashAllowed,
                                            onProcessFrame = onProcessFrame,
                                            modifier = Modifier.fillMaxSize(),
                                            flashMetadataLocked = flashEnabled,
                                        )
                                }
                                // When flash is not allowed, the button is left out entirely
                                // rather than shown disabled.
                                if (flashAllowed)
                                    // Offset 130 dp left and up from the ring's centre. The ring's
                                    // radius is 125 dp, so the button sits outside its top-left
                                    // edge; the flip button mirrors this at the top-right.
                                    IconButton(
                                        onClick = onToggleFlash,
                                        modifier = Modifier.align(Alignment.Center).offset((-130).dp, (-130).dp),
                                    ) {
                                        // The icon and its spoken description both follow
                                        // flashEnabled alone, the value the user toggles.
                                        Icon(
                                            imageVector = if (flashEnabled) FlashOn else FlashOff,
                                            contentDescription = stringResource(
                                                if (flashEnabled) DesignSystemR.string.flash_on else DesignSystemR.string.flash_off,
                                            ),
                                        )
                                    }
                                // Always shown. It only reports the tap; the new direction comes
                                // back through lensFacing.
                                IconButton(
                                    onClick = onFlipCameraDirection,
                                    modifier = Modifier.align(Alignment.Center).offset(130.dp, (-130).dp),
                                ) {
                                    Icon(
                                        Icons.Outlined.Loop,
                                        tint = Color(0xFFC0C0C0),
                                        contentDescription = "",
                                    )
                                }
                            }
                        }
                        Column(
                            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The assessment chip sits above the pose chip.
                            InstructionHint(frameAssessmentResult)
                            // The pose chip always uses the main blue, while the assessment chip
                            // above changes colour with its state.
                            PrimaryInstructionIndicator(targetProfile, RemoteClockingBlueMain)
                            Text(
                                text = stringResource(R.string.keep_your_eyes_open_and_look_at_the_screen),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                        ) {
                            // Start is hidden while registration is running, leaving only Cancel,
                            // so it cannot be started again from here.
                            if (!isRegistering)
                                RCActionButton(
                                    stringResource(R.string.start_registration),
                                    onClick = { onStartRegistration() },
                                )
                            // Cancel calls onDismiss directly, without the hide animation that the
                            // dismiss request runs first.
                            RCActionButton(
                                stringResource(R.string.cancel),
                                onClick = { onDismiss() },
                            )
                        }
                    }

                    is RegistrationProcessState.Processing -> EnrolmentProcessingStatus()
                    is RegistrationProcessState.Success -> EnrolmentSuccessStatus(
                        onConfirmEnrol = { onConfirmEnrol(registrationProcessState.templateId) },
                    )
                    is RegistrationProcessState.Failure -> EnrolmentFailureStatus(
                        registrationFailureReason = registrationProcessState.reason,
                        onDismiss = onDismiss,
                    )
                    else -> Unit
                }
            }
        }
}

/**
 * Shows the current head-pose instruction as a chip and plays the capture sound each time the
 * target pose changes. The text lives in remembered state and is only rewritten inside the effect,
 * so it changes once per pose change, not on every recomposition. Example: the targets
 * ProfileForward, ProfileLeft, ProfileCenterAfterLeft give no sound for the first, because it
 * equals the starting previousProfile. The second shows the turn-left label with a sound, and the
 * third shows the back-to-center label with a sound.
 */
@Composable
private fun PrimaryInstructionIndicator(
    targetProfile: FaceRegistrationTargetProfile,
    primaryInstructionColor: Color,
) {
    val context = LocalContext.current
    // LocalSounds provides a factory that takes the context and returns the player used below.
    val sounds = LocalSounds.current(context)
    // Starts at ProfileForward, so a first forward target matches and plays no sound. Both
    // remembered values reset if this chip leaves composition and comes back.
    var previousProfile: FaceRegistrationTargetProfile by remember {
        mutableStateOf(FaceRegistrationTargetProfile.ProfileForward)
    }
    // Seeded with the forward label to match previousProfile. It is read through the context
    // because it is later set inside the effect, which is not a composable scope.
    var currentText by remember {
        mutableStateOf(context.getString(R.string.label_face_the_device))
    }

    // Restarts whenever targetProfile changes. The equality check still matters on first entry,
    // where the key is new but may equal the default profile.
    LaunchedEffect(targetProfile) {
        // Only act if the profile changed
        if (targetProfile != previousProfile) {
            previousProfile = targetProfile

            // The when is used as a value, so it must cover every profile; a new profile will not
            // compile until it gets a label here.
            currentText = when (targetProfile) {
                FaceRegistrationTargetProfile.ProfileForward ->
                    context.getString(R.string.label_face_the_device)

                FaceRegistrationTargetProfile.ProfileLeft ->
                    context.getString(R.string.label_turn_left)

                FaceRegistrationTargetProfile.ProfileRight ->
                    context.getString(R.string.label_turn_right)

                FaceRegistrationTargetProfile.ProfileUp ->
                    context.getString(R.string.label_look_up)

                FaceRegistrationTargetProfile.ProfileDown ->
                    context.getString(R.string.label_look_down)

                // Both return-to-centre steps share one label, yet moving between them still
                // counts as a change and plays the sound.
                FaceRegistrationTargetProfile.ProfileCenterAfterLeft,
                FaceRegistrationTargetProfile.ProfileCenterAfterRight ->
                    context.getString(R.string.label_back_to_center)
            }

            // Plays after the text is set, once per real profile change.
            sounds.playTemplateCaptureSound()
        }
    }

    Text(
        text = currentText,
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(primaryInstructionColor)
            .padding(Spacing.small)
            .padding(horizontal = Spacing.medium),
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.headlineMedium,
    )
}

/**
 * Maps the frame assessment to a coloured chip. Waiting gives main blue with the position-face
 * text, OnePerson gives amber with the one-person text, and Tracking gives light grey with the
 * tracking text. Colour and text come from two parallel exhaustive when expressions, so a new
 * assessment value must be added to both.
 */
@Composable
private fun InstructionHint(
    frameAssessmentResult: FaceRegistrationFrameAssessmentResult,
    modifier: Modifier = Modifier
) {
    val color = when (frameAssessmentResult) {
        FaceRegistrationFrameAssessmentResult.Waiting -> RemoteClockingBlueMain
        FaceRegistrationFrameAssessmentResult.OnePerson -> RemoteClockingAmberMain
        FaceRegistrationFrameAssessmentResult.Tracking -> RemoteClockingGreyLight
    }
    val text = when (frameAssessmentResult) {
        FaceRegistrationFrameAssessmentResult.Waiting ->
            stringResource(R.string.label_position_face_in_frame)

        FaceRegistrationFrameAssessmentResult.OnePerson ->
            stringResource(R.string.only_one_person_in_frame)

        FaceRegistrationFrameAssessmentResult.Tracking ->
            stringResource(R.string.label_tracking_face)
    }

    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(color)
            .padding(Spacing.small)
            .padding(horizontal = Spacing.medium),
        color = RemoteClockingWhite,
        style = MaterialTheme.typography.labelLarge,
    )
}

// Plays the success sound once and shows the confirmation with an OK button.
@Composable
private fun EnrolmentSuccessStatus(
    onConfirmEnrol: () -> Unit
) {
    val context = LocalContext.current
    // Uses the same sound factory lookup as the pose chip.
    val sounds = LocalSounds.current(context)
    // The constant key plays the sound once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(true) {
        sounds.playClockSuccessSound()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(
                    androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer
                )
        ) {
            Icon(
                imageVector = Check,
                contentDescription = null,
                modifier = Modifier.size(128.dp),
                tint = androidx.compose.material3.MaterialTheme.colorScheme.primary
            )
        }
        Text(
            text = stringResource(R.string.label_registration_successful),
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(color = androidx.compose.material3.MaterialTheme.colorScheme.primary)
                .padding(Spacing.medium)
                .fillMaxWidth(),

            textAlign = TextAlign.Center,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall
        )
        Text(
            text = stringResource(R.string.you_can_now_clock_using_your_face),
            textAlign = TextAlign.Center,
            style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
        )
    }

    // This button is emitted outside the Column above, so it becomes a sibling in the caller's
    // layout, here the sheet Column with its spacing and centring. The caller binds the template
    // id into onConfirmEnrol.
    RCActionButton(
        text = stringResource(R.string.action_ok),
        onClick = { onConfirmEnrol() }
    )
}

// Draws the failure status of a face enrolment: it plays the error sound, picks the
// message for the failure reason, and shows the icon, message and dismiss button.
@Composable
private fun EnrolmentFailureStatus(
    registrationFailureReason: FaceRegistrationCaptureFailureReason, onDismiss: () -> Unit
) {
    val context: Context = LocalContext.current
    val sounds = LocalSounds.current(context)
    // The constant key plays the error sound once each time this screen enters composition.
    LaunchedEffect(true) {
        sounds.playClockErrorSound()
    }

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .background(color = MaterialTheme.colorScheme.errorContainer),
        ) {
            Icon(
                imageVector = Cross,
                modifier = Modifier.size(128.dp),
                tint = MaterialTheme.colorScheme.error,
                contentDescription = null
            )
        }
        // Adds Spacing.large on top of the Column's own spacing, which widens the gap below the
        // icon.
        Spacer(modifier = Modifier.size(Spacing.large))
        Text(
            text = stringResource(R.string.label_register_failed),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(color = MaterialTheme.colorScheme.error)
                .padding(Spacing.medium)
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onError
        )
        // The when is used as a value, so it must cover every failure reason. Only the
        // already-registered case carries data: its employee number fills the message's
        // placeholder.
        val reason = when (registrationFailureReason) {
            is FaceRegistrationCaptureFailureReason.AlreadyRegisteredToAnotherEmployee ->
                UiText.StringResource(
                    R.string.event_registration_failed_registered_to_another_employee,
                    registrationFailureReason.employeeNumber
                )

            FaceRegistrationCaptureFailureReason.GeneralFailure ->
                UiText.StringResource(R.string.event_registration_failed_general_error)

            FaceRegistrationCaptureFailureReason.NotEnoughFrames ->
                UiText.StringResource(R.string.event_registration_failed_not_enough_frames)

            FaceRegistrationCaptureFailureReason.ScreenDetected ->
                UiText.StringResource(R.string.event_registration_failed_screen_detected)

            FaceRegistrationCaptureFailureReason.FlatImage ->
                UiText.StringResource(R.string.event_registration_failed_flat_image)

            FaceRegistrationCaptureFailureReason.EyesOrMouthMissing ->
                UiText.StringResource(R.string.event_registration_failed_eyes_or_mouth)

            FaceRegistrationCaptureFailureReason.NoForwardPortrait ->
                UiText.StringResource(R.string.event_registration_failed_no_forward_portrait)

            FaceRegistrationCaptureFailureReason.TooDark ->
                UiText.StringResource(R.string.event_registration_failed_too_dark)

            FaceRegistrationCaptureFailureReason.TooBright ->
                UiText.StringResource(R.string.event_registration_failed_too_bright)

            FaceRegistrationCaptureFailureReason.FaceTooSmall ->
                UiText.StringResource(R.string.event_registration_failed_face_too_small)

            FaceRegistrationCaptureFailureReason.Blurred ->
                UiText.StringResource(R.string.event_registration_failed_blurred)
        }
        // Resolves the chosen UiText into display text, below the fixed failure banner.
        Text(text = reason.asString(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
    }
    // Like the success button, this sits outside the Column and joins the caller's layout. Its
    // error-container colours match the failure state.
    RCActionButton(
        text = stringResource(R.string.action_ok),
        onClick = onDismiss,
        backgroundColour = MaterialTheme.colorScheme.errorContainer,
        foregroundColor = MaterialTheme.colorScheme.onErrorContainer
    )
}

/**
 * Shows a spinner on a pale blue disc with a processing label. It takes no inputs and has no
 * callbacks, so it stays until the process state moves on.
 */
@Composable
private fun EnrolmentProcessingStatus() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Circular background behind the spinning progress indicator
        Box(
            modifier =
                Modifier
                    .size(128.dp)
                    .clip(CircleShape)
                    .background(RemoteClockingBlueLighter),
            contentAlignment = Alignment.TopStart,
        ) {
            // No progress value is passed, so the indicator is indeterminate and keeps spinning
            // while this screen is shown.
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .padding(8.dp)
                        .size(120.dp),
                color = RemoteClockingBlueMain,
                strokeWidth = 10.dp,
            )
        }

        Text(
            text = stringResource(R.string.label_processing),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Previews the processing screen inside the app theme, so MaterialTheme colours resolve as they do
 * in the app.
 */
@DevicePreviews
@Composable
private fun ProcessingStatusPreview() {
    RemoteClockingTheme {
        EnrolmentProcessingStatus()
    }
}

/**
 * Previews the success screen with a no-op confirm callback.
 */
@DevicePreviews
@Composable
private fun SuccessStatusPreview() {
    RemoteClockingTheme {
        EnrolmentSuccessStatus(onConfirmEnrol = {})
    }
}

/**
 * Previews the failure screen with the general-failure message.
 */
@DevicePreviews
@Composable
private fun FailureStatusPreview() {
    RemoteClockingTheme {
        // Any reason works here.
        EnrolmentFailureStatus(
            registrationFailureReason = FaceRegistrationCaptureFailureReason.GeneralFailure,
            onDismiss = {},
        )
    }
}
