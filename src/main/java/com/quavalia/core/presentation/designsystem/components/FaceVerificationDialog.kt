/*
 * Shows a full-height modal bottom sheet for scanning a face through a round camera viewfinder,
 * whose ring, glow, spinner and status label are tinted by the current frame assessment result.
 * Camera frames go out through onProcessFrame, and the caller sends back a new assessment result,
 * which recolors the sheet. The open flag drives the sheet's show and hide animations. The
 * separate showSheet flag keeps the sheet composed until a hide finishes. Swiping away, tapping
 * outside and the cancel button only call onDismiss, so the sheet hides when the caller then sets
 * open to false.
 */
package com.quavalia.core.presentation.designsystem.components

import android.graphics.Bitmap
import android.view.Window
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.authenticator.ShownFaceWarning
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.presentation.designsystem.InhibitDisplaySleepHelper
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.FlashOff
import com.quavalia.core.presentation.designsystem.FlashOn
import com.quavalia.core.presentation.designsystem.FlipVertical
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberDark
import com.quavalia.core.presentation.designsystem.RemoteClockingBlack
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenMain
import com.quavalia.core.presentation.designsystem.RemoteClockingPurpleMain
import kotlinx.coroutines.launch

/**
 * Diameter of the circular viewfinder. The spinner is drawn 18dp larger, so it sits 9dp outside
 * the border on every side.
 */
private val ViewfinderSize = 250.dp

/**
 * Face scan sheet. A cameraDirection of exactly "back" selects the back lens and enables the flash
 * control. Any other string, including "Back", selects the front lens. The exposure, freezeCamera
 * and frame callback values are passed straight to FaceCameraPreview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList", "LongMethod")
fun FaceVerificationDialog(
    window: Window?,
    open: Boolean,
    cameraDirection: String,
    faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult,
    exposure: FaceExposureTarget? = null,
    freezeCamera: Boolean = false,
    onDismiss: () -> Unit,
    onFlipCameraDirection: () -> Unit,
    flashEnabled: Boolean = false,
    onToggleFlash: () -> Unit = {},
    onProcessFrame: (frame: Bitmap) -> Unit,
    customContent: (@Composable () -> Unit)? = null,
) {
    // Skipping the partial state means show() and hide() move only between fully expanded and
    // hidden.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // A composition-scoped scope rather than the LaunchedEffect's own, so a running show or hide
    // is not cancelled when open changes again, and its Job can take invokeOnCompletion.
    val coroutineScope = rememberCoroutineScope()
    // Separate from open so the sheet stays composed while the hide animation runs.
    // rememberSaveable keeps it across configuration changes.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    // A when expression with no else must cover every result case, so a new case in the result
    // type has to be given a color here before this compiles.
    val indicationColor = when (faceVerificationFrameAssessmentResult) {
        FaceVerificationFrameAssessmentResult.Idle,
        is FaceVerificationFrameAssessmentResult.ShowPrompt,
        -> RemoteClockingBlueMain
        FaceVerificationFrameAssessmentResult.Collecting -> RemoteClockingGreenMain
        FaceVerificationFrameAssessmentResult.HoldSameEmployee -> RemoteClockingPurpleMain
        FaceVerificationFrameAssessmentResult.OnePersonHint,
        is FaceVerificationFrameAssessmentResult.Warning,
        -> RemoteClockingAmberDark
    }
    val lensFacing = if (cameraDirection == "back") {
        CameraSelector.LENS_FACING_BACK
    } else {
        CameraSelector.LENS_FACING_FRONT
    }

    // Fades between colors when the result changes; the border, glow, spinner and label all read
    // this value, so they change together.
    val animatedColor by animateColorAsState(indicationColor, label = "Shadow Color Animation")
    // The progress spinner appears only for Collecting; every other result hides it.
    val verifying = faceVerificationFrameAssessmentResult == FaceVerificationFrameAssessmentResult.Collecting
    val flashAllowed = cameraDirection == "back"

    // Runs again only when open changes. On opening, showSheet is set first so the
    // ModalBottomSheet exists before show() animates it. On closing, showSheet is cleared in
    // invokeOnCompletion, which runs whether hide() finishes or is cancelled.
    LaunchedEffect(open) {
        if (open) {
            showSheet = true
            coroutineScope.launch {
                sheetState.show()
            }
        } else {
            coroutineScope.launch {
                sheetState.hide()
            }.invokeOnCompletion {
                showSheet = false
            }
        }
    }

    if (showSheet) {
        // Keeps the display awake only while the sheet is composed; it is skipped when window is
        // null, as in the preview.
        window?.let { InhibitDisplaySleepHelper(window = it) }
        // A swipe down or a tap outside calls onDismiss, but the sheet itself does not clear
        // showSheet.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.surface)
                    .width(320.dp)
                    .padding(horizontal = Spacing.medium)
                    .padding(vertical = Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.scan_face),
                    style = MaterialTheme.typography.displaySmall,
                )

                // The weight gives the viewfinder area the height that the title, label and button
                // rows leave over.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The border and a radial glow use the animated color; the glow fades from
                    // full opacity at its center to transparent at its edge.
                    Box(
                        modifier = Modifier
                            .size(ViewfinderSize)
                            .border(width = 5.dp, color = animatedColor, shape = CircleShape)
                            .dropShadow(
                                shape = CircleShape,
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
                        // Clipping to a circle makes the camera feed round; black shows until
                        // frames arrive.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                                .background(RemoteClockingBlack),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (LocalInspectionMode.current) {
                                CameraDisplayPreview()
                            } else if (sheetState.targetValue != SheetValue.Hidden) {
                                // The torch turns on only when both flashEnabled and flashAllowed
                                // are true. flashMetadataLocked receives the plain flashEnabled
                                // flag. For example, flashEnabled true with the front camera gives
                                // a torch value of false and flashMetadataLocked true.
                                FaceCameraPreview(
                                    lensFacing = lensFacing,
                                    exposure = exposure,
                                    freezeCamera = freezeCamera,
                                    flashEnabled = flashEnabled && flashAllowed,
                                    onProcessFrame = onProcessFrame,
                                    modifier = Modifier.fillMaxSize(),
                                    flashMetadataLocked = flashEnabled,
                                )
                            }
                        }
                    }

                    // Indeterminate ring 268dp across (250 + 18), wrapped around the viewfinder.
                    if (verifying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(ViewfinderSize + 18.dp),
                            color = animatedColor,
                            strokeWidth = 4.dp,
                            trackColor = Color.Transparent,
                            strokeCap = StrokeCap.Round,
                        )
                    }

                    // The flash toggle is offset (-130, -130) from the center. The viewfinder's
                    // radius is 125dp, so this places the button just beyond the top-left corner
                    // of the circle's bounding square.
                    if (flashAllowed) {
                        IconButton(
                            onClick = onToggleFlash,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .offset(x = (-130).dp, y = (-130).dp),
                        ) {
                            Icon(
                                imageVector = if (flashEnabled) FlashOn else FlashOff,
                                contentDescription = stringResource(
                                    if (flashEnabled) R.string.flash_on else R.string.flash_off,
                                ),
                            )
                        }
                    }

                    // Mirrors the flash button at x = +130. It is always shown, so the lens can be
                    // flipped from either side.
                    IconButton(
                        onClick = onFlipCameraDirection,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(x = 130.dp, y = (-130).dp),
                    ) {
                        Icon(FlipVertical, contentDescription = "Flip Camera")
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Shows the text for the current result in the same animated color as the
                    // ring.
                    FaceVerificationStatusLabel(
                        faceVerificationFrameAssessmentResult = faceVerificationFrameAssessmentResult,
                        indicatorColor = animatedColor,
                    )
                }

                // This row is added only when the caller supplies extra content.
                customContent?.let {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        it()
                    }
                }

                // The cancel button only reports the dismissal. The sheet hides when the caller
                // turns open off.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    val cancel = stringResource(R.string.cancel)
                    RCActionButton(
                        text = cancel,
                        onClick = { onDismiss() },
                    )
                }
            }

            // Declared inside the sheet content, so it catches back presses only while the sheet
            // is composed. It hides the sheet first. It calls onDismiss and removes the sheet only
            // if the sheet really ended up invisible, so an interrupted hide leaves it open.
            BackHandler {
                coroutineScope.launch {
                    sheetState.hide()
                }.invokeOnCompletion {
                    if (!sheetState.isVisible) {
                        onDismiss()
                        showSheet = false
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun FaceVerificationDialogPreview() {
    RemoteClockingTheme {
        FaceVerificationDialog(
            window = null,
            open = true,
            cameraDirection = "front",
            faceVerificationFrameAssessmentResult = FaceVerificationFrameAssessmentResult.Warning(
                reason = ShownFaceWarning.NotVisibleEnough,
            ),
            exposure = null,
            freezeCamera = false,
            onDismiss = { },
            onFlipCameraDirection = { },
            flashEnabled = false,
            onToggleFlash = {},
            onProcessFrame = {},
        )
    }
}
