/*
 * Shows the activation step where the user grants camera, Bluetooth, fine location and
 * package-install permissions, and enables Continue only once all four are granted. The root
 * composable holds Accompanist permission states for the runtime permissions and reads the
 * package-install flag from the view model, which it asks to re-check on lifecycle events. It
 * passes plain booleans and request callbacks down to the stateless screen. Each permission is
 * shown as a card whose switch and tap start a request only while that permission is still
 * missing.
 */
package com.quavalia.feature.activation.presentation.permissions

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.ChevronRight
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.feature.activation.presentation.R
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.permissions.rememberPermissionState
import org.koin.androidx.compose.koinViewModel
import timber.log.Timber

/**
 * Connects permission state to the stateless screen. Accompanist states update themselves after a
 * request returns, but the package-install flag only changes when the view model handles
 * CheckExistingPermissions and updates its state.
 */
@Composable
fun PermissionScreenRoot(
    onNextClick: () -> Unit,
    viewModel: PermissionScreenViewModel = koinViewModel(),
) {

    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Setup multiple permission states
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA)
    val fineLocationPermissionState = rememberPermissionState(Manifest.permission.ACCESS_FINE_LOCATION)
    // BLUETOOTH and BLUETOOTH_ADMIN are always requested, while SCAN and CONNECT exist only from
    // API 31 (S). On older devices takeIf yields null and listOfNotNull drops them, so API 30 asks
    // for two permissions and API 31+ for four. allPermissionsGranted needs every entry in the
    // list.
    val bluetoothPermissionsState = rememberMultiplePermissionsState(
        listOfNotNull(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
            Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }
        )
    )

    // Check permissions when screen becomes visible
    DisposableEffect(lifecycleOwner) {
        // Re-checks on create, start and resume so the flags are refreshed whenever the screen
        // comes back to the foreground. A single return raises both ON_START and ON_RESUME, so the
        // check can run twice in a row.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_CREATE) {
                // The current context is passed in the action, so the view model does its check
                // with whatever context the screen has at that moment.
                viewModel.onAction(PermissionAction.CheckExistingPermissions(context))
            }
        }

        // The effect is keyed on lifecycleOwner. If the owner changes, the old observer is
        // disposed and a new one is registered on the new lifecycle.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Removing the observer when the screen leaves composition stops callbacks into a view
        // model and context that are no longer shown.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }


    PermissionScreen(
        hasCameraPermission = cameraPermissionState.status.isGranted,
        onRequestCameraPermission = { cameraPermissionState.launchPermissionRequest() },
        hasFineLocationPermission = fineLocationPermissionState.status.isGranted,
        hasBluetoothPermissions = bluetoothPermissionsState.allPermissionsGranted,
        onRequestBluetoothPermissions = {
            Timber.d("${bluetoothPermissionsState.permissions}")
            bluetoothPermissionsState.launchMultiplePermissionRequest()
               },
        onRequestFineLocationPermission = { fineLocationPermissionState.launchPermissionRequest() },
        hasRequestPackageInstallPermission = viewModel.state.canRequestPackageInstallation,
        onRequestPackageInstallPermission = {
            viewModel.onAction(PermissionAction.RequestPackageInstallationPermission(context))
        },
        onNextClick = onNextClick,
    )
}

/**
 * Holds no state of its own. Every flag and request action comes from the caller, so it can be
 * driven directly with fixed values.
 */
@Composable
internal fun PermissionScreen(
    hasCameraPermission: Boolean,
    onRequestCameraPermission: () -> Unit,
    hasFineLocationPermission: Boolean,
    hasBluetoothPermissions: Boolean,
    onRequestBluetoothPermissions: () -> Unit,
    onRequestFineLocationPermission: () -> Unit,
    hasRequestPackageInstallPermission: Boolean,
    onRequestPackageInstallPermission: () -> Unit,
    onNextClick: () -> Unit,
) {
    // All four flags must be true. For example, with camera, Bluetooth and location granted but
    // package install still false, Continue stays disabled.
    val canContinue = hasCameraPermission && hasFineLocationPermission && hasBluetoothPermissions && hasRequestPackageInstallPermission
    Scaffold { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.padding(bottom = Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TitleText(text = stringResource(R.string.activation_permissions_heading))
                SubtitleText(text = stringResource(R.string.activation_permissions_body))
            }

            // weight(1f) gives this column the space left between the header and the button. The
            // cards scroll inside it while Continue stays pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.Start,
            ) {

                PermissionCard(
                    title = stringResource(R.string.activation_permissions_camera_heading),
                    description = stringResource(R.string.activation_permissions_camera_description),
                    permissionGranted = hasCameraPermission,
                    onClick = onRequestCameraPermission
                )

                PermissionCard(
                    title = stringResource(R.string.activation_permissions_bluetooth_title),
                    description = stringResource(R.string.activation_permissions_bluetooth_description),
                    permissionGranted = hasBluetoothPermissions,
                    onClick = onRequestBluetoothPermissions
                )

                PermissionCard(
                    title = stringResource(R.string.activation_permissions_location_heading),
                    description = stringResource(R.string.activation_permissions_location_description),
                    permissionGranted = hasFineLocationPermission,
                    onClick = onRequestFineLocationPermission
                )

                PermissionCard(
                    title = stringResource(R.string.activation_permissions_package_install_heading),
                    description =  stringResource(R.string.activation_permissions_package_install_description),
                    permissionGranted = hasRequestPackageInstallPermission,
                    onClick = onRequestPackageInstallPermission
                )

                // Adds space after the last card so it does not sit against the end of the scroll
                // area.
                Spacer(Modifier.size(Spacing.medium))
            }

            RCActionButton(
                text = stringResource(R.string.activation_intro_continue_button),
                icon = ChevronRight,
                enabled = canContinue,
                onClick = onNextClick,
            )
        }
    }
}

/**
 * Shows one permission row with a title, a description and a switch. The switch reflects
 * permissionGranted and is not toggled freely.
 */
@Composable
fun PermissionCard(
    title: String,
    description: String,
    permissionGranted: Boolean,
    onClick: () -> Unit,
){
    // The content is shared by both Card variants below, so the layout stays the same whether or
    // not the card is clickable.
    val permissionCardContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.medium, vertical = Spacing.extraSmall).padding(bottom = Spacing.small),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    style = MaterialTheme.typography.headlineSmall,
                    overflow = TextOverflow.Ellipsis
                )
                // checked follows permissionGranted rather than local state. Turning on a missing
                // permission calls onClick, and the switch only flips once the caller reports it
                // granted. Turning off a granted one does nothing, so it stays on.
                Switch(
                    checked = permissionGranted,
                    onCheckedChange = {
                        if (!permissionGranted) {
                            onClick()
                        }
                    }

                )
            }
            Text(
                text = description,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Once granted, the card uses the non-clickable Card overload, so tapping it cannot start
    // another request.
    if (permissionGranted) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors()
        ) {
            permissionCardContent()
        }
    } else {
        // While the permission is missing, the whole card is clickable and runs the same onClick
        // as the switch.
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors()
        ) {
            permissionCardContent()
        }
    }
}


@Preview()
@Composable
private fun PermissionScreenPreview() {
    RemoteClockingTheme {
    }
}
