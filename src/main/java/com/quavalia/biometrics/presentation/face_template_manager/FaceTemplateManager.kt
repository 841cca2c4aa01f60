/*
 * Shows and manages one employee's face template on screen. The root composable obtains a view
 * model for the employee, turns its one-off verification results into a sound plus a short toast,
 * and collects its state. The stateless FaceTemplateManager draws that state as a delete
 * confirmation dialog, a registration sheet, a verification dialog and a section with register,
 * delete and check buttons. Each user gesture is launched on a composition-scoped coroutine and
 * handed to the suspending onAction, so only the view model changes state and the screen just
 * redraws it. Camera frames take a separate path, straight to the view model's frame callbacks.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.camera.core.CameraSelector
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.biometrics.presentation.common.DeleteTemplateConfirmationDialog
import com.quavalia.biometrics.presentation.common.RegisterFaceTemplateDialog
import com.quavalia.biometrics.presentation.common.TemplateSourceIndicator
import com.quavalia.biometrics.presentation.common.TemplateSyncStatusIndicator
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import java.time.ZonedDateTime
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.FaceVerificationDialog
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.components.Section
import com.quavalia.core.presentation.designsystem.Delete
import com.quavalia.core.presentation.designsystem.Face
import com.quavalia.core.presentation.designsystem.FaceV2
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.feature.biometrics.presentation.R
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * The default view model is resolved through Koin with the employee as its parameter, so it is
 * built for that employee; callers can pass a different instance instead.
 */
@Composable
fun FaceTemplateManagerRoot(
    employee: Employee,
    viewModel: FaceTemplateManagerViewModel = koinViewModel { parametersOf(employee) },
) {
    val context = LocalContext.current
    // LocalSounds provides a function of the context rather than a ready object; its result plays
    // the success and error sounds below.
    val sounds = LocalSounds.current(context)

    // Verification outcomes arrive as events, separate from state, and each one produces exactly
    // one sound and one toast in this handler.
    ObserveAsEvents(viewModel.events) { event ->
        when (event) {
            FaceTemplateManagerEvent.OnVerificationFailure -> {
                sounds.playClockErrorSound()
                // The message is resolved from a string resource against the current context, so
                // it follows the device language.
                Toast.makeText(
                    context,
                    UiText.StringResource(R.string.event_verification_failed).asString(context),
                    Toast.LENGTH_SHORT,
                ).show()
            }

            FaceTemplateManagerEvent.OnVerificationSuccess -> {
                sounds.playClockSuccessSound()
                Toast.makeText(
                    context,
                    UiText.StringResource(R.string.event_verification_success).asString(context),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    // Each new state from the view model recomposes this screen, and the delegate unwraps it so
    // the code below reads a plain value.
    val state by viewModel.state.collectAsState()

    // Frame handlers are passed as method references, so camera frames reach the view model
    // directly and never go through onAction.
    FaceTemplateManager(
        state = state,
        onAction = viewModel::onAction,
        onRegistrationFrame = viewModel::offerRegistrationFrame,
        onVerificationFrame = viewModel::offerVerificationFrame,
    )
}

/**
 * Reads only state and reports actions, so previews can drive it with a fixed state and an empty
 * onAction; because onAction suspends, every callback below launches it in a coroutine.
 */
@Composable
internal fun FaceTemplateManager(
    state: FaceTemplateManagerState,
    onAction: suspend (FaceTemplateManagerAction) -> Unit,
    // Without a consumer, frames are recycled right away.
    onRegistrationFrame: (Bitmap) -> Unit = { frame ->
        if (!frame.isRecycled) {
            // The isRecycled check skips frames that have already been released elsewhere.
            frame.recycle()
        }
    },
    onVerificationFrame: (Bitmap) -> Unit = { frame ->
        if (!frame.isRecycled) {
            frame.recycle()
        }
    },
) {
    val isLocalInspectionMode = LocalInspectionMode.current
    // Coroutines launched on this scope are cancelled when FaceTemplateManager leaves the
    // composition, which also cancels any actions still running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // No activity window is available in inspection mode.
    val window = remember {
        // Outside inspection mode the context must be a ComponentActivity for this cast to work;
        // without keys, remember computes the window once while this composable stays in the
        // composition.
        if (isLocalInspectionMode) null else (context as ComponentActivity).window
    }

    // Both checks are needed: the dialog shows the template and the confirm action needs its id,
    // so an open flag with no template shows nothing.
    if (state.isDeleteConfirmationDialogOpen && state.faceTemplate != null) {
        DeleteTemplateConfirmationDialog(
            state.faceTemplate,
            {
                scope.launch {
                    // The id comes from the template in the current state at the moment the user
                    // confirms.
                    onAction(FaceTemplateManagerAction.ConfirmFaceDataDelete(state.faceTemplate.id))
                }
            },
            {
                scope.launch {
                    onAction(FaceTemplateManagerAction.CancelFaceDataDelete)
                }
            },
        )
    }

    // Composed on every pass, unlike the delete dialog above. Live preview is allowed in every
    // process state except Idle. A cameraDirection of "back" selects the back lens and is the only
    // value that allows flash; any other value, such as "front", selects the front lens with flash
    // disallowed.
    RegisterFaceTemplateDialog(
        livePreviewAllowed = state.registrationProcessState !is RegistrationProcessState.Idle,
        registrationState = state.registrationState,
        isRegistering = state.isRegistrationInProgress,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        registrationProcessState = state.registrationProcessState,
        flashAllowed = state.cameraDirection == "back",
        flashEnabled = state.flashEnabled,
        lensFacing = if (state.cameraDirection == "back") CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT,
        onToggleFlash = {
            scope.launch {
                onAction(FaceTemplateManagerAction.ToggleFlash)
            }
        },
        onFlipCameraDirection = {
            scope.launch {
                onAction(FaceTemplateManagerAction.ToggleCameraDirection)
            }
        },
        onProcessFrame = onRegistrationFrame,
        onStartRegistration = {
            scope.launch {
                onAction(FaceTemplateManagerAction.StartRegistrationProcess)
            }
        },
        onConfirmEnrol = { templateId ->
            scope.launch {
                // The template id supplied by the dialog is passed on unchanged.
                onAction(FaceTemplateManagerAction.ConfirmFaceRegister(templateId))
            }
        },
        onDismiss = {
            scope.launch {
                onAction(FaceTemplateManagerAction.CancelFaceRegister)
            }
        },
    )

    // Arguments are positional, so their order must match FaceVerificationDialog's parameter list;
    // window is null in previews. The flip and flash callbacks send the same actions as the
    // registration sheet, so both dialogs share one camera direction and one flash state.
    FaceVerificationDialog(
        window,
        state.isVerificationDialogOpen,
        state.cameraDirection,
        state.verificationFrameAssessmentResult,
        state.verificationExposure,
        state.verificationFreezeCamera,
        {
            scope.launch {
                // Closing the dialog sends StopFaceCheck.
                onAction(FaceTemplateManagerAction.StopFaceCheck)
            }
        },
        {
            scope.launch {
                onAction(FaceTemplateManagerAction.ToggleCameraDirection)
            }
        },
        state.flashEnabled,
        {
            scope.launch {
                onAction(FaceTemplateManagerAction.ToggleFlash)
            }
        },
        onVerificationFrame,
    )

    // With no template the section offers registration only. With a template it shows the data
    // row, any error text, and a check button below them.
    Section("Face") {
        if (state.faceTemplate == null) {
            RCActionButton(
                text = stringResource(R.string.action_register_face),
                icon = FaceV2,
                onClick = {
                    scope.launch {
                        onAction(FaceTemplateManagerAction.BeginFaceRegister)
                    }
                },
            )
        } else {
            // A template counts as synced once it has a server id; a null serverId, as in the
            // second preview, shows as not synced.
            FaceTemplateDataRow(
                isSynced = state.faceTemplate.serverId != null,
                isLocal = state.faceTemplate.isLocal,
                onDelete = {
                    scope.launch {
                        onAction(FaceTemplateManagerAction.RequestFaceDataDelete)
                    }
                },
            )
        }

        // The error line is shown whenever state carries one, whether or not a template exists.
        state.error?.let {
            Text("Error: $it")
        }

        if (state.faceTemplate != null) {
            RCActionButton(
                text = "Check Face",
                icon = Face,
                onClick = {
                    scope.launch {
                        onAction(FaceTemplateManagerAction.BeginFaceCheck)
                    }
                },
            )
        }
    }
}

/**
 * Previews pass only state and a no-op onAction; the default frame handlers just recycle frames,
 * and inspection mode leaves the window null.
 */
@Preview
@Composable
private fun WithoutTemplatePreview() {
    RemoteClockingTheme {
        FaceTemplateManager(
            state = FaceTemplateManagerState(
                employee = Employee("1", "1", true, true, 1, "1", "Jane", "Doe", "", "", ""),
            ),
            onAction = {},
        )
    }
}

@Preview
@Composable
private fun WithTemplatePreview() {
    // A local template with no server id, so the row shows not synced and local, with the check
    // button visible.
    RemoteClockingTheme {
        FaceTemplateManager(
            state = FaceTemplateManagerState(
                employee = Employee("1", "1", true, true, 1, "1", "Jane", "Doe", "", "", ""),
                faceTemplate = AuthenticationTemplate(
                    id = 1L,
                    employeeId = "1",
                    templateType = AuthenticationTemplateType.Face,
                    templateData = byteArrayOf(),
                    rawImageData = byteArrayOf(),
                    serverId = null,
                    isLocal = true,
                    lastModified = ZonedDateTime.now(),
                    isDeleted = false,
                ),
            ),
            onAction = {},
        )
    }
}

/**
 * A face template row: a face icon, the "Face Recognition Data" label with
 * sync and source indicators, and a delete button.
 */
@Composable
private fun FaceTemplateDataRow(
    isSynced: Boolean,
    isLocal: Boolean,
    onDelete: () -> Unit,
) {
    // The row is clipped to rounded corners before the background is drawn, so the surface colour
    // follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Status/biometric icon
        Column(
            modifier = Modifier.size(36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative icon: contentDescription is null, so screen readers skip it.
            Icon(
                imageVector = Face,
                contentDescription = null,
            )
        }

        // Label + status indicators
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            // The enclosing column takes the remaining width through weight(1f), which keeps the
            // delete button at the row's end.
            Text(
                text = stringResource(R.string.label_face_recognition_data),
                style = MaterialTheme.typography.labelLarge,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Sync status and source are shown side by side and are independent: a template
                // can be local and unsynced, as in the preview.
                TemplateSyncStatusIndicator(isSynced = isSynced)
                TemplateSourceIndicator(isLocal = isLocal)
            }
        }

        // Delete action
        IconButton(
            onClick = onDelete,
        ) {
            // The delete icon reuses the confirmation dialog's title as its accessible
            // description.
            Icon(
                imageVector = Delete,
                contentDescription = stringResource(R.string.delete_confirmation_title),
            )
        }
    }
}
