/*
 * Builds the advanced menu as a list of tappable cards, each leading to one destination.
 * AdvancedScreenRoot reads the state from a view model supplied by Koin and passes it, with nine
 * navigation callbacks, to AdvancedScreen. AdvancedScreen holds no state of its own, so the
 * preview can drive it with a plain AdvancedMenuState. Settings, clock history, data management,
 * employees and about are always shown. Bluetooth setup, weight readings and the developer menu
 * appear only when the matching flags in the state are true. Each card is drawn by
 * AdvancedScreenListItem from two strings, an icon, a colour and a click handler.
 */
package com.quavalia.feature.advanced.presentation

import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.BluetoothSettings
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.Database
import com.quavalia.core.presentation.designsystem.DeveloperMode
import com.quavalia.core.presentation.designsystem.History
import com.quavalia.core.presentation.designsystem.Info
import com.quavalia.core.presentation.designsystem.Person
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberDark
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueDarker
import com.quavalia.core.presentation.designsystem.RemoteClockingBlueMain
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenLight
import com.quavalia.core.presentation.designsystem.RemoteClockingGreyMain
import com.quavalia.core.presentation.designsystem.RemoteClockingPurpleMain
import com.quavalia.core.presentation.designsystem.RemoteClockingRedLight
import com.quavalia.core.presentation.designsystem.RemoteClockingRedMain
import com.quavalia.core.presentation.designsystem.SettingsToggle
import com.quavalia.core.presentation.designsystem.Weighing
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry point for navigation: the caller supplies one callback per destination, and the view model
 * defaults to the one Koin provides for this composable.
 */
@Composable
fun AdvancedScreenRoot(
    onNavigateBack: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigateClockHistory: () -> Unit,
    onNavigateDataManagement: () -> Unit,
    onNavigateBluetoothSetup: () -> Unit,
    onNavigateWeightReadings: () -> Unit,
    onNavigateEmployees: () -> Unit,
    onNavigateAbout: () -> Unit,
    onNavigateDevMenu: () -> Unit,
    viewModel: AdvancedMenuViewModel = koinViewModel()
) {
    // The arguments are passed by position, and the nine callbacks all share the type () -> Unit,
    // so the compiler would not catch a swapped pair; their order must match AdvancedScreen's
    // parameter list exactly.
    AdvancedScreen(
        viewModel.state,
        onNavigateBack,
        onNavigateSettings,
        onNavigateClockHistory,
        onNavigateDataManagement,
        onNavigateBluetoothSetup,
        onNavigateWeightReadings,
        onNavigateEmployees,
        onNavigateAbout,
        onNavigateDevMenu,
    )
}

/**
 * Renders only from the given state and callbacks, so it can be shown with any AdvancedMenuState
 * and no view model.
 */
@Composable
fun AdvancedScreen(
    state: AdvancedMenuState,
    onNavigateBack: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigateClockHistory: () -> Unit,
    onNavigateDataManagement: () -> Unit,
    onNavigateBluetoothSetup: () -> Unit,
    onNavigateWeightReadings: () -> Unit,
    onNavigateEmployees: () -> Unit,
    onNavigateAbout: () -> Unit,
    onNavigateDevMenu: () -> Unit
) {
    // The scaffold gets the localized page title and the back callback, and its scrollable column
    // content style lets the list grow when the optional cards are added.
    RCScaffold(
        title = stringResource(R.string.advanced_page_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.ScrollableColumn,
    ) {
        // Cards appear in call order: the four fixed items first, then any optional ones, with
        // about always last.
        AdvancedScreenListItem(
            stringResource(R.string.advanced_menu_item_title_settings),
            stringResource(R.string.advanced_menu_item_description_settings),
            SettingsToggle,
            RemoteClockingAmberDark,
            onNavigateSettings
        )
        AdvancedScreenListItem(
            stringResource(R.string.advanced_menu_item_title_clock_history),
            stringResource(R.string.advanced_menu_item_description_clock_history),
            History,
            RemoteClockingRedLight,
            onNavigateClockHistory
        )
        AdvancedScreenListItem(
            stringResource(R.string.advanced_menu_item_title_data_management),
            stringResource(R.string.advanced_menu_item_description_data_management),
            Database,
            RemoteClockingPurpleMain,
            onNavigateDataManagement
        )
        AdvancedScreenListItem(
            stringResource(R.string.advanced_menu_item_title_employees),
            stringResource(R.string.advanced_menu_item_description_employees),
            Person,
            RemoteClockingGreenLight,
            onNavigateEmployees
        )
        // Each flag adds one card on its own. For example, with only isWeighingOptionsAvailable
        // true, six cards show: the four fixed ones, weight readings, then about.
        if (state.isBluetoothOptionsAvailable) {
            AdvancedScreenListItem(
                stringResource(R.string.advanced_menu_item_title_bluetooth_setup),
                stringResource(R.string.advanced_menu_item_description_bluetooth_setup),
                BluetoothSettings,
                RemoteClockingBlueMain,
                onNavigateBluetoothSetup
            )
        }
        if (state.isWeighingOptionsAvailable) {
            AdvancedScreenListItem(
                stringResource(R.string.advanced_menu_item_title_weight_readings),
                stringResource(R.string.advanced_menu_item_description_weight_readings),
                Weighing,
                RemoteClockingBlueDarker,
                onNavigateWeightReadings
            )
        }
        // The developer menu card is reachable only while this flag is set; otherwise
        // onNavigateDevMenu is never called from this screen.
        if (state.isDevelopmentOptionsAvailable) {
            AdvancedScreenListItem(
                stringResource(R.string.advanced_menu_item_title_dev_menu),
                stringResource(R.string.advanced_menu_item_description_dev_menu),
                DeveloperMode,
                RemoteClockingRedMain,
                onNavigateDevMenu
            )
        }
        AdvancedScreenListItem(
            stringResource(R.string.advanced_menu_item_title_about),
            stringResource(R.string.advanced_menu_item_description_about),
            Info,
            RemoteClockingGreyMain,
            onNavigateAbout
        )
    }
}

/**
 * One menu row, built only from values passed in, so every card in the list shares the same
 * layout.
 */
@Composable
fun AdvancedScreenListItem(
    title: String,
    description: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit
) {
    // Passing onClick to the Card makes the whole card the tap target, not just the text or the
    // icon.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(),
    ) {
        Row(
            modifier = Modifier.padding(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters here: clipping before the background keeps the colour inside
            // the rounded corners, and padding after the background lets the colour fill the space
            // around the icon, forming a tile.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(color)
                    .padding(Spacing.small),
                contentAlignment = Alignment.TopStart,
            ) {
                // The null content description marks the icon as decorative, so screen readers
                // rely on the title text. The white tint is set to contrast with the coloured tile
                // behind it.
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.extraLarge),
                    tint = Color.White,
                )
            }
            // Title and description stack on the right of the icon, left aligned, with a small gap
            // between them.
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Preview
@Composable
private fun ManageScreenPreview() {
    RemoteClockingTheme {
        AdvancedScreen(
            AdvancedMenuState(),
            {}, {}, {}, {}, {}, {}, {}, {}, {}
        )
    }
}
