/*
 * Holds reusable composable lambdas for the data management screen: the title text, the back and
 * network icons, a sync status card, and a sample screen rendered in its loading state inside a
 * Surface.
 */
package com.quavalia.feature.data_management.presentation

import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource

import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.presentation.designsystem.ArrowBack
import com.quavalia.core.presentation.designsystem.Wifi
import com.quavalia.core.presentation.designsystem.components.PreviewCard
import com.quavalia.core.presentation.designsystem.models.ClockRecordFiltersState
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters

internal object ComposableSingletonsDataManagementScreen {
    /**
     * The title string is looked up from resources each time the lambda composes.
     */
    val screenTitleLambda: @Composable () -> Unit = { Text(text = stringResource(R.string.data_management_screen_title)) }
    val backIconLambda: @Composable () -> Unit = { Icon(imageVector = ArrowBack, contentDescription = "Back") }
    val wifiIconLambda: @Composable () -> Unit = { Icon(imageVector = Wifi, contentDescription = "open network settings") }
    /**
     * This card is passed as the syncStatusCard slot of the sample screen below.
     */
    val syncStatusCardLambda: @Composable () -> Unit = { PreviewCard(text = "Sync status card") }
    /**
     * The sample uses a standalone device, isLoading true, no machines and default filters. Its
     * state holders and no-op callbacks sit in remember so they survive recomposition.
     */
    val surfaceContentLambda: @Composable () -> Unit =  {
        DataManagementScreen(
            state = DataManagementScreenState(
                deviceType = DeviceType.Standalone,
                isLoading = true
            ),
            machines = remember { mutableStateOf(emptyList()) },
            filters = remember { mutableStateOf(ClockRecordFiltersState()) },
            exportFilters = remember { mutableStateOf(BiometricDataExportFilters()) },
            onAction = remember { { _: DataManagementScreenAction -> } },
            onBack = remember { { } },
            syncStatusCard = syncStatusCardLambda
        )
    }
    /**
     * Surface gives the sample screen Material background and content colours.
     */
    val surfacePreviewLambda: @Composable () -> Unit = { Surface { surfaceContentLambda() } }
}
