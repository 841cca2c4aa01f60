package com.quavalia.biometrics.presentation.common

import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.feature.biometrics.presentation.R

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
    val initial = EnrolmentState.PositionFaceForCapture
    // Kept with remember, not rememberSaveable, so these values survive recomposition but are lost
    // on a configuration change or when the dialog leaves composition.
    var uiState by remember { mutableStateOf<EnrolmentState>(initial) }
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
        Surface(
            color = colors.background,
            shape = MaterialTheme.shapes.large
        ) {
            val animationVisibility by remember { mutableStateOf(true) }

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
                        .padding(Spacing.extraExtraLarge)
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

// Plays the success sound once and shows the confirmation with an OK button.
@Composable
private fun EnrolmentSuccessStatus(
    onConfirmEnrol: () -> Unit
) {
    val context = LocalContext.current
    val sounds = LocalSounds.current(context)
    // The key is constant, so the sound replays only when this composable leaves and re-enters
    // composition, not on recomposition.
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

    RCActionButton(
        text = stringResource(R.string.action_ok),
        onClick = { onConfirmEnrol() }
    )
}

@Preview()
@Composable
private fun RegisterFaceTemplateDialogPreview() {
    RemoteClockingTheme {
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
