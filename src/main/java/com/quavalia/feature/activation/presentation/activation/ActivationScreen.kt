/*
 * Compose UI for device activation. ActivationScreenRoot collects one-off events from
 * ActivationViewModel, showing toasts and calling the navigation callbacks, and uses the view
 * model's state to choose between the MDM waiting screen and the QR activation screen. The QR
 * screen has a button that opens the system Wi-Fi settings. Unless activation is in progress, it
 * also shows a camera feed whose QrCodeAnalyzer sends each scanned result back as
 * ActivationAction.QrScanned. State flows down as ActivationState and user input flows up through
 * onAction, and the previews render each screen with fixed states.
 */
package com.quavalia.feature.activation.presentation.activation

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.GridOn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreyDarker
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.CameraDisplay
import com.quavalia.core.presentation.designsystem.components.CameraDisplayPreview
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.activation.presentation.R
import kotlinx.coroutines.launch
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ActivationScreenRoot(
    onSuccessfulActivation: () -> Unit,
    onProvisioned: () -> Unit,
    viewModel: ActivationViewModel = koinViewModel()
) {
    // The context is read once here so the event handlers can create toasts and resolve message
    // text outside composable scope.
    val context = LocalContext.current

    // Reacts to each event emitted on viewModel.events; the three branches below decide whether to
    // show a toast, navigate, or do both.
    ObserveAsEvents(flow = viewModel.events) { event ->
        when (event) {
            is ActivationEvent.ActivationError -> {
                // The error message is a text wrapper resolved against the context, and it uses a
                // long toast so the user has time to read it.
                Toast.makeText(
                    context,
                    event.message.asString(context),
                    Toast.LENGTH_LONG
                ).show()
            }

            ActivationEvent.ActivationSuccess -> {
                // The success toast is shown before the navigation callback runs, so it is still
                // visible after this screen is left.
                Toast.makeText(
                    context,
                    R.string.activation_success,
                    Toast.LENGTH_SHORT
                ).show()
                onSuccessfulActivation()
            }

            // Provisioning shows no toast; it only calls the callback so the caller can decide how
            // to handle the required restart.
            ActivationEvent.ProvisionedRestartRequired -> {
                onProvisioned()
            }
        }
    }

    // isActivatingMDM takes precedence. When it is true, the QR screen is not composed at all, so
    // isActivating and the camera have no effect.
    if (viewModel.state.isActivatingMDM) {
        MDMActivationScreen()
    } else {
        // Passing plain state and a method reference keeps ActivationScreen free of the view
        // model, which lets the previews below drive it with hand-built states.
        ActivationScreen(
            state = viewModel.state,
            onAction = viewModel::onAction
        )
    }
}

@Composable
fun ActivationScreen(
    state: ActivationState,
    onAction: (ActivationAction) -> Unit
) {
    // This scope is bound to the composition, so coroutines started from the button and the
    // analyzer callback are cancelled once this screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // The result callback is empty: the launcher only opens the settings screen, and whatever that
    // screen returns is ignored.
    val networkSettingsLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { }
    )

    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TitleText(stringResource(R.string.activation_heading))
            SubtitleText(stringResource(R.string.activation_subtitle))

            FilledTonalButton(
                onClick = {
                    coroutineScope.launch {
                        // Opens the system Wi-Fi settings so the device can be connected before a
                        // code is scanned.
                        val intent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                        networkSettingsLauncher.launch(intent)
                    }
                },
                content = {
                    Row(
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The three icons read as Wi-Fi, back arrow, settings. The arrow has a
                        // null description so accessibility services skip it.
                        Icon(
                            modifier = Modifier.size(Spacing.extraLarge),
                            imageVector = Icons.Outlined.Wifi,
                            contentDescription = stringResource(R.string.buttton_text_network_settings),
                            tint = RemoteClockingGreenMain
                        )
                        Icon(
                            modifier = Modifier.size(Spacing.extraLarge),
                            imageVector = Icons.Outlined.ChevronLeft,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.secondaryFixedDim
                        )
                        Icon(
                            modifier = Modifier.size(Spacing.extraLarge),
                            imageVector = Icons.Outlined.Settings,
                            contentDescription = stringResource(R.string.buttton_text_network_settings),
                            tint = RemoteClockingGreyDarker
                        )
                    }
                }
            )

            // While activating, the spinner replaces the camera column, so CameraDisplay leaves
            // composition and no further scans are sent until isActivating turns false.
            if (state.isActivating) {
                // weight(1f) gives this column all the height left below the title, subtitle and
                // button. The camera branch uses the same weight.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.size(Spacing.medium))
                    Text(stringResource(R.string.activating))
                }
            } else {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The camera is not available in previews, so a placeholder is shown there
                    if (LocalInspectionMode.current) {
                        CameraDisplayPreview()
                    } else {
                        // remember has no keys, so a single analyzer is created on first
                        // composition and kept afterwards. Its lambda keeps the coroutineScope and
                        // onAction from that first composition, so a different onAction passed
                        // later would not be used.
                        val qrCodeAnalyzer = remember {
                            QrCodeAnalyzer { result ->
                                coroutineScope.launch {
                                    // Every decoded result is forwarded as its own action; any
                                    // filtering of repeated scans of the same code is left to
                                    // whoever handles the action.
                                    onAction(ActivationAction.QrScanned(result))
                                }
                            }
                        }
                        // permissionDeniedText is the message CameraDisplay receives for the case
                        // where camera permission is refused.
                        CameraDisplay(
                            cameraAnalyzer = qrCodeAnalyzer,
                            permissionDeniedText = stringResource(
                                R.string.camera_permission_error_message
                            ),
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }
}

/**
 * A static waiting screen with no inputs or actions. It stays up until state.isActivatingMDM turns
 * false in ActivationScreenRoot.
 */
@Composable
fun MDMActivationScreen() {
    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(Spacing.extraLarge))

            // The Box centres both icons on top of each other: the 100dp grid is shifted 2dp down,
            // and the 72dp apps icon, drawn second in the onPrimary colour, sits over it.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Rounded.GridOn,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(100.dp).offset(y = 2.dp)
                )
                Icon(
                    imageVector = Icons.Rounded.Apps,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.size(72.dp)
                )
            }

            // These texts are literal strings rather than string resources, so they are not
            // translated with the rest of the screen.
            TitleText("Setting up ClockingPage")

            SubtitleText(
                text = "Your administrator is configuring this device for business use. " +
                    "Please wait — this will only take a moment."
            )

            Spacer(modifier = Modifier.height(Spacing.small))

            CircularProgressIndicator()
        }
    }
}

@Preview
@Composable
private fun ActivationScreenCapturePreview() {
    // Capture state: LocalInspectionMode is true in previews, so CameraDisplayPreview appears in
    // place of the live camera.
    RemoteClockingTheme {
        ActivationScreen(
            state = ActivationState(
                isActivating = false,
                isActivatingMDM = false
            ),
            onAction = {}
        )
    }
}

@Preview
@Composable
private fun ActivationScreenActivatingPreview() {
    // Activating state: shows the spinner and the activating label in place of the camera column.
    RemoteClockingTheme {
        ActivationScreen(
            state = ActivationState(
                isActivating = true,
                isActivatingMDM = false
            ),
            onAction = {}
        )
    }
}

@Preview
@Composable
private fun MDMActivationScreenPreview() {
    // Renders the MDM waiting screen directly, since it takes no state.
    RemoteClockingTheme {
        MDMActivationScreen()
    }
}
