/*
 * Builds the data management screen, which lets the user export and import clock, payroll and
 * biometric data and shows record totals. DataManagementScreenRoot connects the view model to the
 * stateless DataManagementScreen. It turns view model events into side effects: opening a
 * directory picker or showing a toast. It also routes the picked directory back to the view model
 * as an action chosen by state.filesystemTarget. DataManagementScreen only reads state and reports
 * every user choice through onAction, so state changes happen in the view model. Device type and
 * the biometrics flag decide which cards, rows and buttons appear.
 */
package com.quavalia.feature.data_management.presentation

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.ActionCard
import com.quavalia.core.presentation.designsystem.ExportFile
import com.quavalia.core.presentation.designsystem.ImportFile
import com.quavalia.core.presentation.designsystem.Share
import com.quavalia.core.presentation.designsystem.models.ClockRecordFiltersState
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import com.quavalia.feature.data_management.presentation.components.BiometricDataExportFilterDialog
import com.quavalia.feature.data_management.presentation.components.ClockRecordFilterDialog
import org.koin.compose.viewmodel.koinViewModel

/**
 * Stateful entry point that owns the picker launcher and event handling, then hands plain state
 * and callbacks to DataManagementScreen; the view model comes from Koin unless the caller passes
 * one.
 */
@Composable
fun DataManagementScreenRoot(
    viewModel: DataManagementScreenViewModel = koinViewModel(),
    onNavigateBack: () -> Unit,
    syncStatusCard: @Composable () -> Unit,
) {
    // The same context is placed into the location-selected actions below and used for every
    // toast, so the view model gets an Android context only through actions.
    val context = LocalContext.current

    // OpenDocumentTree returns a directory Uri, or null when the user backs out; on null nothing
    // is dispatched, so the view model gets no action for a cancelled pick.
    val filesystemAccessPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree(),
        onResult = { selectedDirectoryUri ->
            if (selectedDirectoryUri != null) {
                // The target is read when the picker returns, not when it was launched, so the
                // view model must still hold the intended filesystemTarget at that moment; each
                // target maps to exactly one LocationSelected action carrying the same context and
                // uri.
                when (viewModel.state.filesystemTarget) {
                    FilesystemTarget.ForImportPayrollData ->
                        viewModel.onAction(
                            DataManagementScreenAction.ImportPayrollDataLocationSelected(
                                context = context,
                                uri = selectedDirectoryUri
                            )
                        )

                    FilesystemTarget.ForExportClockData ->
                        viewModel.onAction(
                            DataManagementScreenAction.ExportClockDataLocationSelected(
                                context = context,
                                uri = selectedDirectoryUri,
                            )
                        )

                    FilesystemTarget.ForExportBiometricData ->
                        viewModel.onAction(
                            DataManagementScreenAction.ExportBiometricDataLocationSelected(
                                context = context,
                                uri = selectedDirectoryUri,
                            )
                        )

                    FilesystemTarget.ForImportBiometricData ->
                        viewModel.onAction(
                            DataManagementScreenAction.ImportBiometricDataLocationSelected(
                                context = context,
                                uri = selectedDirectoryUri,
                            )
                        )
                }
            }
        }
    )

    // Every event here triggers a side effect only (picker launch or toast); none of them writes
    // state, so anything the screen shows after an event must come from the view model's own state
    // updates.
    ObserveAsEvents(flow = viewModel.events) { event ->
        when (event) {
            // The launcher input for OpenDocumentTree is an optional starting location; passing
            // null lets the system picker choose where to open.
            DataManagementScreenEvent.OnRequestFilesystemSource ->
                filesystemAccessPermission.launch(null)

            // Success toasts use fixed string resources, while the two failure branches below show
            // the error text the event carries as-is.
            DataManagementScreenEvent.OnExportSuccessful ->
                Toast.makeText(context, context.getString(R.string.export_successful), Toast.LENGTH_SHORT)
                    .show()

            DataManagementScreenEvent.OnImportSuccessful ->
                Toast.makeText(context, context.getString(R.string.import_successful), Toast.LENGTH_SHORT)
                    .show()

            is DataManagementScreenEvent.OnImportFailed ->
                Toast.makeText(context, event.error, Toast.LENGTH_SHORT)
                    .show()

            is DataManagementScreenEvent.OnExportFailed ->
                Toast.makeText(context, event.error, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    // Flows are converted to Compose State objects and passed down unread, so their .value is read
    // only inside the dialog branches of DataManagementScreen, that is, only while a dialog is
    // open.
    val employees = viewModel.employees.collectAsState()
    val clockRecordExportFilterState = viewModel.clockRecordFilters.collectAsState()
    val biometricDataExportFilterState = viewModel.biometricDataFilters.collectAsState()

    DataManagementScreen(
        state = viewModel.state,
        allEmployees = employees,
        clockRecordExportFilterState = clockRecordExportFilterState,
        biometricDataExportFilterState = biometricDataExportFilterState,
        onAction = viewModel::onAction,
        onNavigateBack = onNavigateBack,
        syncStatusCard = syncStatusCard,
    )
}

/**
 * Stateless screen: it never changes state itself, and every button, dialog apply or dismiss
 * becomes a DataManagementScreenAction, except the back arrow, which calls onNavigateBack
 * directly.
 */
@Composable
fun DataManagementScreen(
    state: DataManagementScreenState,
    allEmployees: State<List<Employee>>,
    clockRecordExportFilterState: State<ClockRecordExportFilterState>,
    biometricDataExportFilterState: State<BiometricDataExportFilters>,
    onAction: (DataManagementScreenAction) -> Unit,
    onNavigateBack: () -> Unit,
    syncStatusCard: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Local alias used for the biometric cards further down; it always equals
    // state.biometricsEnabled for this composition.
    val supportsBiometrics = state.biometricsEnabled

    // The clock record filter dialog closes only through state: dismissing sends CancelExport and
    // applying sends the chosen filters with the context, so the view model must clear the open
    // flag for the dialog to go away.
    if (state.isClockDataExportFilterDialogOpen) {
        ClockRecordFilterDialog(
            filterState = clockRecordExportFilterState.value,
            availableEmployees = allEmployees.value,
            deviceType = state.deviceType,
            onDismiss = { onAction(DataManagementScreenAction.CancelExport) },
            onApply = { newFilters ->
                onAction(DataManagementScreenAction.ConfirmClockDataExportFilters(context, newFilters))
            }
        )
    }

    // Shares CancelExport with the clock dialog on dismiss; unlike the clock confirmation, the
    // biometric confirmation action carries no context.
    if (state.isBiometricDataExportFiltersDialogOpen) {
        BiometricDataExportFilterDialog(
            availableEmployees = allEmployees.value,
            availableTemplateTypes = state.availableAuthenticationTemplateTypes,
            filterState = biometricDataExportFilterState.value,
            onDismiss = { onAction(DataManagementScreenAction.CancelExport) },
            onApply = { newFilterState -> onAction(DataManagementScreenAction.ConfirmBiometricDataExport(newFilterState)) },
        )
    }

    // The blocking progress dialog appears for any non-blank label, so null, an empty string or
    // whitespace hides it; onDismissRequest does nothing, which means back presses and outside
    // taps cannot close it and only clearing processingAction in state removes it.
    if (!state.processingAction.isNullOrBlank()) {
        Dialog(
            onDismissRequest = {},
        ) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.surface)
                    .width(320.dp)
                    .padding(horizontal = Spacing.medium)
                    .padding(vertical = Spacing.large),
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The circular tertiaryContainer background behind the indicator gives the spinner
                // a filled disc; the padding on the 128 dp indicator shrinks the ring inside that
                // disc.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.tertiaryContainer),
                    contentAlignment = Alignment.TopStart
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(128.dp)
                            .padding(Spacing.large),
                        color = MaterialTheme.colorScheme.tertiary,
                        strokeWidth = 10.dp,
                        strokeCap = StrokeCap.Square
                    )
                }
                // The label shown is the processingAction string itself; the isNullOrBlank check
                // above lets it be used here as a non-null String.
                Text(
                    text = state.processingAction,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }

    // The top bar holds a back arrow that calls onNavigateBack, and, on every device type except
    // Standalone, a settings button that sends OpenSystemNetworkSettings with the context.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.data_management_screen_title),
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.label_back)
                        )
                    }
                },
                actions = {
                    if (state.deviceType !is DeviceType.Standalone)
                        IconButton(
                            onClick = {
                                onAction(DataManagementScreenAction.OpenSystemNetworkSettings(context))
                            },
                            colors = IconButtonDefaults.iconButtonColors().copy(
                                contentColor = MaterialTheme.colorScheme.onSurface,
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Default.Settings,
                                contentDescription = stringResource(R.string.label_open_system_network_settings)
                            )
                        }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.medium)
                .padding(top = Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            // The sync status slot is supplied by the caller and shown only for non-Standalone
            // devices, matching the network settings button in the top bar.
            if (state.deviceType !is DeviceType.Standalone)
                syncStatusCard()

            // Totals are drawn from the same state object, so they refresh whenever the view model
            // publishes new counts.
            RecordTotalsCard(state)

            // Both clock data export cards appear on every device type; this one and the share
            // card below send separate actions, and neither opens a dialog or picker directly.
            ActionCard(
                title = stringResource(R.string.label_export_clock_data),
                description = stringResource(R.string.label_export_clock_data_description),
                icon = ExportFile,
                onClick = { onAction(DataManagementScreenAction.ExportClockData) },
            )

            ActionCard(
                title = stringResource(R.string.label_export_and_share_clock_data_title),
                description = stringResource(R.string.label_export_and_share_clock_data_description),
                icon = Share,
                onClick = { onAction(DataManagementScreenAction.ExportAndShareClockData) },
            )

            // Import and biometric export exist only on Standalone devices. For example,
            // Standalone with biometrics off shows the two clock export cards, the divider and the
            // payroll import card; any other device type shows only the two clock export cards.
            if (state.deviceType is DeviceType.Standalone) {
                if (supportsBiometrics) {
                    ActionCard(
                        title = stringResource(R.string.label_export_biometric_data_title),
                        description = stringResource(R.string.label_export_biometric_data_description),
                        icon = ExportFile,
                        onClick = { onAction(DataManagementScreenAction.BeginBiometricDataExport) },
                    )
                }

                HorizontalDivider()

                ActionCard(
                    title = stringResource(R.string.label_import_payroll_data_title),
                    description = stringResource(R.string.label_import_payroll_data_description),
                    icon = ImportFile,
                    onClick = { onAction(DataManagementScreenAction.BeginPayrollDataImport) },
                )

                // Biometric import is shown under the same flag as biometric export, so a
                // Standalone device shows either both biometric cards or neither.
                if (supportsBiometrics) {
                    ActionCard(
                        title = stringResource(R.string.label_import_biometric_data_title),
                        description = stringResource(R.string.label_import_biometric_data_description),
                        icon = ImportFile,
                        onClick = { onAction(DataManagementScreenAction.BeginBiometricDataImport) },
                    )
                }
            }
        }
    }
}

/**
 * The preview goes through the root composable, so it takes its view model from Koin rather than
 * building state by hand; navigation and the sync slot are empty lambdas.
 */
@Composable
@Preview(name = "DataManagementScreen", showBackground = true)
private fun DataManagementScreenPreview() {
    RemoteClockingTheme {
        DataManagementScreenRoot(
            viewModel = koinViewModel(),
            onNavigateBack = {},
            syncStatusCard = {}
        )
    }
}

/**
 * Lists record counts as label and value rows. A value is shown only when its Loadable is Loaded,
 * for example Loaded with 42 displays "42", while any other Loadable state or a null value
 * displays an empty string, so the label stays and the number is blank.
 */
@Composable
private fun RecordTotalsCard(
    state: DataManagementScreenState
) {
    // This holds the same value as state.biometricsEnabled, which is checked directly further
    // down, so both checks agree.
    val supportsBiometrics = state.biometricsEnabled

    // The card uses the elevated card color set with primaryContainer at 40 percent alpha, so the
    // background shows through slightly behind the totals.
    Card(
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f),
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        ),
        modifier = Modifier
            .fillMaxWidth()
    ) {
        Column(
            modifier = Modifier
                .padding(Spacing.medium)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.label_clock_records),
                    style = MaterialTheme.typography.labelMedium,
                )

                // The safe cast and orEmpty keep the row stable while loading: no placeholder text
                // or error is shown until a Loaded value arrives.
                Text(
                    text = (state.totalClockRecords as? Loadable.Loaded)?.value?.toString().orEmpty(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // Unsynchronized clock record counts appear only for non-Standalone devices, in line
            // with the sync status card on the screen.
            if (state.deviceType !is DeviceType.Standalone) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.label_unsynced_clock_records),
                        style = MaterialTheme.typography.labelMedium,
                    )

                    Text(
                        text = (state.totalUnsynchronizedClockRecords as? Loadable.Loaded)?.value?.toString().orEmpty(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // The employee total row is shown on every device type, like the clock record total
            // above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.label_employees),
                    style = MaterialTheme.typography.labelMedium,
                )

                Text(
                    text = (state.totalEmployees as? Loadable.Loaded)?.value?.toString().orEmpty(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            // The allowed employees count is also limited to non-Standalone devices.
            if (state.deviceType !is DeviceType.Standalone) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.label_allowed_employees),
                        style = MaterialTheme.typography.labelMedium,
                    )

                    Text(
                        text = (state.totalAllowedEmployees as? Loadable.Loaded)?.value?.toString().orEmpty(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // Face template totals depend only on the biometrics flag, so a Standalone device with
            // biometrics enabled shows this row.
            if (state.biometricsEnabled) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.label_face_templates),
                        style = MaterialTheme.typography.labelMedium,
                    )

                    Text(
                        text = (state.totalFaceTemplates as? Loadable.Loaded)?.value?.toString().orEmpty(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // Unsynchronized template counts need both conditions, so a Standalone device with
            // biometrics shows face templates but not this row, and a non-Standalone device
            // without biometrics shows neither.
            if (state.deviceType !is DeviceType.Standalone && supportsBiometrics) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.label_unsynced_templates),
                        style = MaterialTheme.typography.labelMedium,
                    )

                    Text(
                        text = (state.totalUnsynchronizedTemplates as? Loadable.Loaded)?.value?.toString().orEmpty(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
