package com.quavalia.biometrics.presentation.common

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
    onProcessFrame: (Any) -> Unit,
    onStartRegistration: () -> Unit,
    onConfirmEnrol: (RegistrationProcessState) -> Unit,
    onDismiss: () -> Unit,
) {
    var showSheet by remember { mutableStateOf(false) }

    // Keyed on livePreviewAllowed, so this reruns whenever it changes, but it only ever opens the
    // sheet. Turning livePreviewAllowed back to false does not close it; showSheet is cleared only
    // by the dismiss path below.
    LaunchedEffect(livePreviewAllowed) {
        if (livePreviewAllowed) showSheet = true
    }

    val coroutineScope = rememberCoroutineScope()
    var animatedColor by remember { mutableStateOf(Color.Transparent) }

    // With no Registering state, empty defaults keep the hint and the indicator below always
    // supplied.
    val frameAssessmentResult = registrationState?.frameAssessment ?: FaceRegistrationFrameAssessmentResult()
    val targetProfile = registrationState?.targetProfile ?: FaceRegistrationTargetProfile()

    if (showSheet)
        ModalBottomSheet(
            onDismissRequest = {
                coroutineScope
                    .launch {
                        // hide() suspends until the sheet's hide animation ends and throws if it
                        // is interrupted, for example by the user dragging the sheet back up.
                        sheetState.hide()
                    }
                    .invokeOnCompletion {
                        // invokeOnCompletion also runs after cancellation or failure, so
                        // visibility is checked before dismissing. This keeps onDismiss and the
                        // sheet's removal from firing while the sheet is still on screen.
                        if (!sheetState.isVisible) {
                            // onDismiss is called before showSheet is cleared, so the caller sees
                            // the dismissal while this composition still holds the sheet.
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
                // States without a branch here leave the sheet's column empty.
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
                        // weight(1f) gives the camera area whatever height the title, hints and
                        // buttons leave over.
                        Box(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The ring's border and its glow are both drawn from animatedColor, so
                            // one state value controls both.
                            Box(
                                modifier = Modifier
                                    .size(250.dp)
                                    .border(5.dp, animatedColor, CircleShape)
                                    .dropShadow(
                                        CircleShape,
                                    ) {
                                        // The shadow fades from animatedColor at full alpha at the
                                        // centre to fully transparent at the edge, regardless of
                                        // animatedColor's own alpha.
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
                                // The flash toggle is only shown when flash is allowed. The
                                // flip-camera button below is always shown.
                                if (flashAllowed)
                                    IconButton(
                                        onClick = onToggleFlash,
                                        modifier = Modifier.align(Alignment.Center).offset((-130).dp, (-130).dp),
                                    ) {
                                        Icon(
                                            imageVector = if (flashEnabled) FlashOn else FlashOff,
                                            contentDescription = stringResource(
                                                if (flashEnabled) DesignSystemR.string.flash_on else DesignSystemR.string.flash_off,
                                            ),
                                        )
                                    }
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
                            InstructionHint(frameAssessmentResult)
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
                            // Start is hidden while a registration is running, so it cannot be
                            // triggered twice. Cancel stays available throughout.
                            if (!isRegistering)
                                RCActionButton(
                                    stringResource(R.string.start_registration),
                                    onClick = { onStartRegistration() },
                                )
                            RCActionButton(
                                stringResource(R.string.cancel),
                                onClick = { onDismiss() },
                            )
                        }
                    }

                    is RegistrationProcessState.Processing -> EnrolmentProcessingStatus()
                    is RegistrationProcessState.Success -> EnrolmentSuccessStatus(
                        onConfirmEnrol = { onConfirmEnrol(registrationProcessState) },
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
