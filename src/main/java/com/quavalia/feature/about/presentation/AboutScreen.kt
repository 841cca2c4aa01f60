package com.quavalia.feature.about.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenLight
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun AboutScreenRoot(
    updateApplicationCard: @Composable () -> Unit,
    deactivateDeviceCard: @Composable () -> Unit,
    viewModel: AboutScreenViewModel = koinViewModel(),
    onNavigateBack: () -> Unit
) {
    val state = viewModel.state
    // Keyed on viewModel, so the method reference is built once per view model instance and keeps
    // the same identity across recompositions instead of appearing as a new lambda each time.
    val onAction = remember(viewModel) { viewModel::onAction }

    AboutScreen(
        state = state,
        onAction = onAction,
        updateApplicationCard = updateApplicationCard,
        deactivateDeviceCard = deactivateDeviceCard,
        onNavigateBack = onNavigateBack
    )
}

@Composable
fun AboutScreen(
    state: AboutScreenState,
    onAction: (AboutScreenAction) -> Unit,
    updateApplicationCard: @Composable () -> Unit,
    deactivateDeviceCard: @Composable () -> Unit,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    RCScaffold(
        title = stringResource(R.string.screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.ScrollableColumn
    ) {
        DeviceInfoCard(state.deviceDescription, state.accountName, state.deviceType)
        // Rebuilt only when onAction or the composition's Context changes, and the action carries
        // the Context captured when this lambda was built.
        val onOpenAppDetails = remember(onAction, context) {
            { onAction(AboutScreenAction.OpenAppDetails(context)) }
        }
        OpenAppInfoCard(onOpenAppDetails)
        updateApplicationCard()
        deactivateDeviceCard()

        Text(
            text = state.copyrightText,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * The caller passes state.deviceDescription as deviceName and state.accountName as
 * organizationName, so the parameter names here do not match the state fields they show.
 */
@Composable
fun DeviceInfoCard(deviceName: String, organizationName: String, deviceType: DeviceType) {
    // Define the tint color based on the device type
    val starTint = if (deviceType is DeviceType.Standalone)
        // Only Standalone gets the blue star, while Managed and Unmanaged both get the light green
        // one.
        RemoteClockingBlueMain else
        RemoteClockingGreenLight

    // This when is used as an expression and has no else branch, so it compiles only while these
    // three branches cover every DeviceType, and any new type needs its own string here.
    val deviceTypeText = when (deviceType) {
        DeviceType.Standalone -> stringResource(com.quavalia.feature.about.presentation.R.string.device_type_standalone_device)
        DeviceType.Managed -> stringResource(com.quavalia.feature.about.presentation.R.string.device_type_managed_device)
        DeviceType.Unmanaged -> stringResource(com.quavalia.feature.about.presentation.R.string.device_type_unmanaged_device)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Draws the white Check icon over a star tinted by device type, at a fixed 80 dp.
            CertificateStarIcon(
                icon = Check,
                starTint = starTint,
                iconTint = RemoteClockingWhite,
                size = 80.dp
            )


            Text(
                text = deviceTypeText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall
            )

            Text(
                text = deviceName,
                style = MaterialTheme.typography.titleSmall
            )

            Text(
                text = organizationName,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
fun OpenAppInfoCard(onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width left over by the spacer and the arrow, so
            // the arrow stays at the right edge however long the text is.
            Text(
                text = stringResource(com.quavalia.feature.about.presentation.R.string.label_application_details),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.width(16.dp))
            // The arrow is decorative, so its content description is null, and the label text in
            // the same clickable card describes the target.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null
            )
        }
    }
}

@Composable
private fun AboutScreenPreview() {
    RemoteClockingTheme {
    }
}
