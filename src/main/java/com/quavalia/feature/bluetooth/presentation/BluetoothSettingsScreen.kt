package com.quavalia.feature.bluetooth.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.quavalia.core.domain.bluetooth.BluetoothDevice
import com.quavalia.core.domain.bluetooth.BluetoothState
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Bluetooth
import com.quavalia.core.presentation.designsystem.BluetoothConnected
import com.quavalia.core.presentation.designsystem.BluetoothDisabled
import com.quavalia.core.presentation.designsystem.BluetoothSearching
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.components.Section
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry point that links the screen's lifecycle to Bluetooth scanning, then hands the view model's
 * state and action handler to the stateless screen below.
 */
@Composable
fun BluetoothSettingsScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: BluetoothSettingsScreenViewModel = koinViewModel()
) {
    // The lifecycle owner is the key for the effect below, so a new owner removes the old observer
    // and registers a fresh one.
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME and ON_PAUSE matter here, so scanning is requested only while the screen
        // is resumed. Every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // This also fires on first composition. A LifecycleRegistry replays events up
                    // to the current state when an observer is added to an already resumed owner.
                    viewModel.onAction(BluetoothSettingsScreenAction.StartScanning)
                }
                Lifecycle.Event.ON_PAUSE -> {
                    // This pairs with the resume branch, so sending the app to the background or
                    // covering it with another activity stops the scan. The next resume starts it
                    // again.
                    viewModel.onAction(BluetoothSettingsScreenAction.StopScanning)
                }
                else -> Unit
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it, and the view model it captures, from
        // outliving this composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // state is read straight from viewModel.state, so this screen recomposes whenever the view
    // model replaces that state.
    BluetoothSettingsScreen(
        state = viewModel.state,
        onAction = viewModel::onAction,
        onNavigateBack = onNavigateBack
    )
}

/**
 * Stateless layout: it reads everything from state and reports every user intent through onAction.
 */
@Composable
private fun BluetoothSettingsScreen(
    state: BluetoothSettingsScreenState,
    onAction: (BluetoothSettingsScreenAction) -> Unit,
    onNavigateBack: () -> Unit
) {
    // The context is read here because LocalContext can only be read during composition. It
    // travels inside the OpenSystemBluetoothSettings action to whoever handles it.
    val context = LocalContext.current

    RCScaffold(
        title = stringResource(R.string.bluetooth_setup_screen_title),
        onNavigateBack = onNavigateBack,
        actions = {
            IconButton(
            onClick = {
                onAction(BluetoothSettingsScreenAction.OpenSystemBluetoothSettings(context))
            }
        ) {

            }
        },
        contentContainerStyle = ContentContainerStyle.ScrollableColumn,
        content = {
            BluetoothStateCard(
                state = state.bluetoothConnectionState,
                onClick = {
                    if (state.bluetoothConnectionState == BluetoothState.Enabled) {
                        // A tap on the state card restarts scanning only in the Enabled state.
                        // Taps in Connected, Searching, Disabled or Unsupported send nothing.
                        onAction(BluetoothSettingsScreenAction.StartScanning)
                    }
                }
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium)
            ) {
                // Both device lists send ToggleDeviceConnection for a tapped device. Whether it
                // connects or disconnects is left to the action's handler.
                BluetoothConnectedDevices(
                    devices = state.connectedDevices,
                    onDeviceSelected = { device ->
                        onAction(BluetoothSettingsScreenAction.ToggleDeviceConnection(device))
                    }
                )
                // The spinner in the Available Devices heading depends only on the overall state
                // being Searching, not on the device list.
                BluetoothAvailableDevices(
                    isSearching = state.bluetoothConnectionState is BluetoothState.Searching,
                    devices = state.availableDevices,
                    onDeviceSelected = { device ->
                        onAction(BluetoothSettingsScreenAction.ToggleDeviceConnection(device))
                    }
                )
            }
        },
    )
}

/**
 * Turns one BluetoothState into an icon, a background colour, a title and a description. The icon,
 * title and description whens have no else branch, so they must cover every state, and adding a
 * state to BluetoothState stops compilation here until it is mapped.
 */
@Composable
private fun BluetoothStateCard(
    state: BluetoothState,
    onClick: () -> Unit
) {

    val icon: ImageVector = when (state) {
        BluetoothState.Connected -> BluetoothConnected
        BluetoothState.Enabled -> Bluetooth
        BluetoothState.Unsupported -> BluetoothDisabled
        // Unsupported and Disabled share the same icon and differ only in their text.
        BluetoothState.Disabled -> BluetoothDisabled
        BluetoothState.Searching -> BluetoothSearching
    }

    // Unlike the icon mapping, this when uses else. Disabled, Unsupported and any future state all
    // get surfaceDim without a compile error.
    val color = when (state) {
        BluetoothState.Connected -> MaterialTheme.colorScheme.primary
        BluetoothState.Enabled -> MaterialTheme.colorScheme.tertiary
        BluetoothState.Searching -> MaterialTheme.colorScheme.tertiary
        else -> MaterialTheme.colorScheme.surfaceDim
    }

    // The whole card is the click target and forwards to onClick, which the screen guards by
    // state.
    Card(
        colors = CardDefaults.elevatedCardColors(),
        onClick = onClick,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Modifier order matters. clip comes before background so the colour follows the
                // rounded corners, and padding comes after it so a coloured margin surrounds the
                // white icon.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Spacing.small))
                        .background(color)
                        .padding(Spacing.extraSmall),
                    contentAlignment = Alignment.TopStart, content = {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(Spacing.extraLarge),
                            tint = Color.White
                        )
                    }
                )
                // Title and description come from string resources chosen by the same state, so
                // each state needs both entries.
                Column(
                    verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                    content = {
                        val title = when (state) {
                            BluetoothState.Connected -> stringResource(R.string.bluetooth_state_title_connected)
                            BluetoothState.Disabled -> stringResource(R.string.bluetooth_state_title_disabled)
                            BluetoothState.Enabled -> stringResource(R.string.bluetooth_state_title_enabled)
                            BluetoothState.Unsupported -> stringResource(R.string.bluetooth_state_title_unsupported)
                            BluetoothState.Searching -> stringResource(R.string.bluetooth_state_title_searching)
                        }
                        Text(
                            text = title,
                            style = MaterialTheme.typography.headlineSmall
                        )
                        val description = when (state) {
                            BluetoothState.Connected -> stringResource(R.string.bluetooth_state_description_connected)
                            BluetoothState.Disabled -> stringResource(R.string.bluetooth_state_description_disabled)
                            BluetoothState.Enabled -> stringResource(R.string.bluetooth_state_description_enabled)
                            BluetoothState.Unsupported -> stringResource(R.string.bluetooth_state_description_unsupported)
                            BluetoothState.Searching -> stringResource(R.string.bluetooth_state_description_searching)
                        }
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                )
            }
        }
    )
}

/**
 * Always shows the heading, then either one row per device or a placeholder line when the list is
 * empty.
 */
@Composable
fun BluetoothConnectedDevices(
    devices: List<BluetoothDevice>,
    onDeviceSelected: (BluetoothDevice) -> Unit,
) {
    Section(
        sectionHeading = "Connected Devices",
        content = {
            if (devices.isNotEmpty()) {
                // map is used only to emit one DeviceListItem per device in list order. Rows carry
                // no key, so Compose tracks them by position.
                devices.map { device ->
                    DeviceListItem(device, onDeviceSelected)
                }
            } else {
                Text(
                    text = "No connected devices",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Same layout as the connected list, plus a 24 dp progress indicator in the heading's action slot
 * while isSearching is true.
 */
@Composable
fun BluetoothAvailableDevices(
    isSearching: Boolean,
    devices: List<BluetoothDevice>,
    onDeviceSelected: (BluetoothDevice) -> Unit,
) {
    Section(
        sectionHeading = "Available Devices",
        action = {
            if (isSearching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            }
        },
        content = {
            if (devices.isNotEmpty()) {
                // Each row gets the same onDeviceSelected callback, and the row passes its own
                // device back when tapped.
                devices.map { device -> DeviceListItem(device, onDeviceSelected) }
            } else {
                Text(
                    text = "No connected devices",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * One device row: the name as headline, the address below it, and a leading slot that shows
 * connection progress or status.
 */
@Composable
private fun DeviceListItem(
    device: BluetoothDevice,
    onDeviceSelected: (BluetoothDevice) -> Unit,
) {
    ListItem(
        headlineContent = {
            Text(
                text = device.name,
                style = MaterialTheme.typography.labelMedium,
            )
        },
        supportingContent = {
            Text(
                text = device.address,
                style = MaterialTheme.typography.labelMedium,
            )
        },
        leadingContent = {
            if (device.isConnecting) {
                // isConnecting is checked first, so a spinner replaces the icon even if
                // isConnected is also true.
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            } else {
                // Example: isConnected = true gives the BluetoothConnected icon tinted with the
                // primary colour, and false gives the plain Bluetooth icon in onSurface.
                val icon: ImageVector = if (device.isConnected) BluetoothConnected else Bluetooth
                val color: Color = if (device.isConnected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = color
                )
            }
        },
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .clickable { onDeviceSelected(device) }
    )
}

/**
 * Preview composable that shows only the RemoteClockingTheme wrapper.
 */
@Preview(showSystemUi = true, showBackground = true)
@Composable
private fun BluetoothSettingsScreenPreview() {
    RemoteClockingTheme {
    }
}
