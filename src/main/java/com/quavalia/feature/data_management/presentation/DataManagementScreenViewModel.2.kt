package com.quavalia.feature.data_management.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.domain.utcZonedDateTimeFromLocal
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import com.quavalia.feature.data_management.domain.ExportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ExportClockDataUseCase
import com.quavalia.feature.data_management.domain.ExportClockFilters
import com.quavalia.feature.data_management.domain.ImportBiometricTemplatesUseCase
import com.quavalia.feature.data_management.domain.ImportDataUseCase
import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.SyncStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DataManagementScreenViewModel(
    employeeRepository: EmployeeRepository,
    employeeAuthRepository: EmployeeAuthRepository,
    clockRepository: ClockRepository,
    storageManagementService: StorageManagementService,
    sessionStorage: SessionStorage,
    private val exportClockDataUseCase: ExportClockDataUseCase,
    private val importDataUseCase: ImportDataUseCase,
    private val importBiometricDataUseCase: ImportBiometricTemplatesUseCase,
    private val exportBiometricDataUseCase: ExportBiometricTemplatesUseCase,
    isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase,
    activeSyncService: ActiveSyncService,
) : ViewModel() {

    /** Set when a manual sync was triggered and its completion is awaited. */
    private var awaitingManualSyncCompletion = false

    /**
     * The biometric-enabled flag is read once, at construction.
     */
    var state by mutableStateOf(
        DataManagementScreenState(
            availableAuthenticationTemplateTypes = listOf(AuthenticationTemplateType.Face),
            isBiometricsEnabled = isBiometricsEnabledUseCase(),
        )
    )
        /**
         * Only this view model replaces the state, always by copying it.
         */
        private set

    private val mClockRecordFilters = MutableStateFlow(ClockRecordExportFilterState())
    /**
     * Current clock-export filters.
     */
    val clockRecordFilters: StateFlow<ClockRecordExportFilterState> = mClockRecordFilters.asStateFlow()

    private val mBiometricDataFilters = MutableStateFlow(BiometricDataExportFilters())
    /**
     * Current biometric-export filters.
     */
    val biometricDataFilters: StateFlow<BiometricDataExportFilters> = mBiometricDataFilters.asStateFlow()

    /**
     * All employees.
     */
    val employees: StateFlow<List<Employee>> = employeeRepository.getAll()
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    /**
     * Default (rendezvous) capacity: `send` suspends until the UI collects. `receiveAsFlow` hands
     * each event to a single collector.
     */
    private val mChannel = Channel<DataManagementScreenEvent>()
    val events: Flow<DataManagementScreenEvent> = mChannel.receiveAsFlow()

    init {
        // Seed the clock-export employee selection from the employee list.
        viewModelScope.launch {
            // Seeds the clock-export selection with every employee id, but only while that
            // selection is empty. The first value is the `stateIn` initial `emptyList()`, which
            // seeds nothing and leaves the predicate true. The first non-empty list fills the
            // selection, and the next emission then ends the collection, so later user choices are
            // never overwritten. While this runs it also keeps `employees` subscribed.
            employees
                .takeWhile { mClockRecordFilters.value.employeeIds.isEmpty() }
                .flowOn(Dispatchers.IO)
                .collectLatest { employees ->
                    mClockRecordFilters.update { filters ->
                        filters.copy(employeeIds = employees.map { employee -> employee.id })
                    }
                }
        }

        // Track persistent storage capability.
        viewModelScope.launch {
            // Identical consecutive capabilities are skipped, so state is copied only on a real
            // change.
            storageManagementService.persistentStorageCapability
                .distinctUntilChanged()
                .collectLatest { cap ->
                    state = state.copy(persistentStorageCapability = cap)
                }
        }

        // Load non-observable session settings off the main thread and expose via state.
        viewModelScope.launch {
            // Device type is read from session storage on the IO dispatcher, then applied to state
            // back on the main thread.
            val deviceType = withContext(Dispatchers.IO) {
                sessionStorage.getDeviceType()
            }
            state = state.copy(deviceType = deviceType)
        }

        // Observe real-time employee changes and update total count.
        viewModelScope.launch {
            // This and `observeChange` below both write the same count field, so whichever reports
            // last wins.
            employeeRepository.getAll().collectLatest {
                state = state.copy(totalEmployeesCount = it.size)
            }
        }
        viewModelScope.launch {
            employeeRepository.observeChange { employee ->
                state = state.copy(totalEmployeesCount = employee)
            }
        }

        // Observe real-time clock records and update total count.
        viewModelScope.launch {
            clockRepository.getAll().collectLatest {
                state = state.copy(totalClockRecordsCount = it.size)
            }
        }
        viewModelScope.launch {
            clockRepository.observeChange {
                state = state.copy(totalClockRecordsCount = it)
            }
        }

        // Observe biometric template counts.
        viewModelScope.launch {
            employeeAuthRepository.getAll().collectLatest {
                state = state.copy(totalBiometricTemplatesCount = it.size)
            }
        }
        viewModelScope.launch {
            // This callback delivers a collection, so its size is used as the count.
            employeeAuthRepository.observeChange { count ->
                state = state.copy(totalBiometricTemplatesCount = count.size)
            }
        }

        // Observe manual sync status for post-sync-complete dialog handling.
        viewModelScope.launch {
            // `collectLatest` cancels unfinished handling of the previous status when a new one
            // arrives, including a pending unsynced-count lookup.
            activeSyncService.syncStatus.collectLatest { status ->
                when (status) {
                    is SyncStatus.Done -> {
                        // The last sync time is re-read on every Done and is `null` when the
                        // repository has none.
                        state = state.copy(
                            syncStatus = status,
                            lastSyncTime = clockRepository.getLastSyncRecordTime()?.toString(),
                        )
                        // The flag is cleared before suspending on the unsynced count. Each manual
                        // trigger can therefore raise the dialog at most once, even if more
                        // statuses arrive.
                        if (awaitingManualSyncCompletion) {
                            awaitingManualSyncCompletion = false
                            // `first()` takes a single snapshot of the unsynced count rather than
                            // observing it. The dialog appears only if records are still pending
                            // at the moment the sync reports done.
                            val unsyncedCount = clockRepository.getUnsynchronizedRecordsCount().first()
                            if (unsyncedCount > 0) {
                                state = state.copy(showSyncIncompleteDialog = true)
                            }
                        }
                    }
                    is SyncStatus.Error -> {
                        state = state.copy(syncStatus = status)
                        if (awaitingManualSyncCompletion) {
                            awaitingManualSyncCompletion = false
                            // A failed sync after a manual trigger always shows the dialog,
                            // without checking the count.
                            state = state.copy(showSyncIncompleteDialog = true)
                        }
                    }
                    else -> {
                        state = state.copy(syncStatus = status)
                    }
                }
            }
        }

        // Runs after the `state` initializer, so every available template type (Face only here)
        // starts out selected for biometric export.
        mBiometricDataFilters.update {
            it.copy(templateTypes = state.availableAuthenticationTemplateTypes)
        }
    }

    fun onAction(action: DataManagementScreenAction) {
        when (action) {
            is DataManagementScreenAction.ExportClockData -> beginExportData()
            is DataManagementScreenAction.BeginPayrollDataImport -> beginPayrollDataImport()
            is DataManagementScreenAction.ExportAndShareClockData -> beginExportAndShare()
            is DataManagementScreenAction.CancelExport -> cancelExportData()
            is DataManagementScreenAction.OpenSystemNetworkSettings -> openSystemNetworkSettings(action.context)
            is DataManagementScreenAction.ConfirmClockDataExportFilters -> confirmClockDataExportFilters(
                action.context,
                action.filters
            )

            is DataManagementScreenAction.ExportClockDataLocationSelected -> performExternalClockDataExport(
                action.uri,
                action.context
            )
            is DataManagementScreenAction.ImportPayrollDataLocationSelected -> importPayrollDataLocationSelected(action.context,
                action.uri)
            is DataManagementScreenAction.ExportBiometricDataLocationSelected -> performExternalBiometricDataExport(action.uri,
                action.context)
            is DataManagementScreenAction.ImportBiometricDataLocationSelected -> importBiometricDataLocationSelected(action.uri,
                action.context)
            is DataManagementScreenAction.BeginBiometricDataImport -> beginBiometricDataImport()
            is DataManagementScreenAction.ConfirmBiometricDataExport -> confirmBiometricDataExportFilters(action.newFilters)
            is DataManagementScreenAction.BeginBiometricDataExport -> beginBiometricDataExport()
            is DataManagementScreenAction.DismissSyncIncompleteDialog -> {
                state = state.copy(showSyncIncompleteDialog = false)
            }
            is DataManagementScreenAction.OnManualSyncTriggered -> {
                // Only marks intent. The next Done or Error status from the sync service decides
                // whether the incomplete-sync dialog is shown.
                awaitingManualSyncCompletion = true
            }
        }
    }

    private fun openSystemNetworkSettings(context: Context) {
        // Starts the system wireless settings screen from the caller's context.
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    private fun beginExportData() {
        state = state.copy(
            exportFilterDialogVisible = true,
            exportAction = ExportAction.ExportClockData,
            filesystemTarget = FilesystemTarget.ForExportClockData
        )
    }

    private fun beginBiometricDataExport() {
        state = state.copy(
            biometricFilterDialogVisible = true,
            exportAction = ExportAction.ExportBiometricData,
            filesystemTarget = FilesystemTarget.ForExportBiometricData
        )
    }

    private fun beginExportAndShare() {
        state = state.copy(
            exportFilterDialogVisible = true,
            exportAction = ExportAction.ExportAndShareClockData,
            filesystemTarget = FilesystemTarget.ForExportClockData
        )
    }

    private fun confirmClockDataExportFilters(context: Context, newFilters: ClockRecordExportFilterState) {
        Timber.d(
            "[Export] confirm filters: dates=%s %s..%s %s, modes=%s, recordScope=%s, employeeScope=%s, employeeIds.size=%d",
            newFilters.fromDate, newFilters.fromTime, newFilters.toDate, newFilters.toTime,
            newFilters.clockModes, newFilters.recordScope, newFilters.employeeScope, newFilters.employeeIds.size
        )
        mClockRecordFilters.update { newFilters }
        state = state.copy(exportFilterDialogVisible = false)
        // `exportAction` comes from the begin step that opened the dialog. A plain export first
        // asks the UI for a destination, while export-and-share writes internally and shares right
        // away.
        when (state.exportAction) {
            ExportAction.ExportClockData -> {
                viewModelScope.launch {
                    mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
                }
            }
            ExportAction.ExportAndShareClockData -> {
                performExportAndShare(context, newFilters)
            }
            else -> {}
        }
    }

    private fun confirmBiometricDataExportFilters(newFilters: BiometricDataExportFilters) {
        // Filters confirmed while no biometric export is in progress are dropped.
        if (state.exportAction == ExportAction.ExportBiometricData) {
            mBiometricDataFilters.update { newFilters }
            viewModelScope.launch {
                mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
            }
        }
    }

    private fun cancelExportData() {
        state = state.copy(exportFilterDialogVisible = false, biometricFilterDialogVisible = false)
    }

    private fun beginPayrollDataImport() {
        // The target is stored before requesting a source, so the picker result can be routed to
        // the payroll import.
        state = state.copy(filesystemTarget = FilesystemTarget.ForImportPayrollData)
        viewModelScope.launch {
            mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
        }
    }

    private fun beginBiometricDataImport() {
        // The target is stored before requesting a source, so the picker result can be routed to
        // the biometric import.
        state = state.copy(filesystemTarget = FilesystemTarget.ForImportBiometricData)
        viewModelScope.launch {
            mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
        }
    }

    private fun importPayrollDataLocationSelected(context: Context, uri: Uri) {
        viewModelScope.launch {
            state = state.copy(statusMessage = "Importing data...")

            try {
                val success = importDataUseCase.importData(context, uri.toString())

                if (success) {
                    mChannel.send(DataManagementScreenEvent.OnImportSuccessful)
                } else {
                    mChannel.send(
                        DataManagementScreenEvent.OnImportFailed("No importable data found in the selected location")
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to a generic message when the exception carries none.
                mChannel.send(
                    DataManagementScreenEvent.OnImportFailed(e.message ?: "Import failed for an unexpected reason")
                )
            }

            // Cleared after both success and handled failure. A rethrown cancellation skips this
            // line.
            state = state.copy(statusMessage = null)
        }
    }

    /**
     * Translates the user-facing [ClockRecordExportFilterState] into the data-layer
     * [ExportClockFilters] used by exporter use cases.
     */
    private fun buildExportClockFilters(state: ClockRecordExportFilterState): ExportClockFilters {
        // The parameter `state` shadows the screen state here. Local date and time pairs become
        // UTC bounds for the exporter.
        val from = utcZonedDateTimeFromLocal(state.fromDate, state.fromTime)
        val to = utcZonedDateTimeFromLocal(state.toDate, state.toTime)
        val employeeIds = when (state.employeeScope) {
            // `null` means no employee restriction, as opposed to a list of selected ids.
            EmployeeScope.All -> null
            EmployeeScope.Selected -> state.employeeIds
        }
        val filters = ExportClockFilters(
            from = from,
            to = to,
            clockModes = state.clockModes,
            employeeIds = employeeIds,
            onlyUnsynchronized = state.recordScope == RecordScope.Unsynchronized,
        )
        Timber.d(
            "[Export] built filters: from=%s, to=%s, modes=%s, employeeIds=%s, onlyUnsynchronized=%s",
            filters.from, filters.to, filters.clockModes,
            filters.employeeIds?.let { "List(size=${it.size})" } ?: "null",
            filters.onlyUnsynchronized
        )
        return filters
    }

    private fun performExportAndShare(context: Context, filters: ClockRecordExportFilterState) {
        // Set before launching, so the dialog closes and the progress message shows immediately.
        // The `finally` block clears the message on every outcome.
        state = state.copy(exportFilterDialogVisible = false, statusMessage = "Exporting data...")

        viewModelScope.launch {
            try {
                val fileUri = exportClockDataUseCase
                    .exportToInternalDestination(context, buildExportClockFilters(filters))

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // The receiving app gets the file through `EXTRA_STREAM`. Without the read
                    // grant it could not open the URI.
                    putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Starts from the passed `Context`, so that context must be able to start
                // activities.
                context.startActivity(Intent.createChooser(shareIntent, "Share file"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnExportFailed(e.message ?: "Export failed for an unexpected reason")
                )
            } finally {
                state = state.copy(statusMessage = null)
            }
        }
    }

    private fun performExternalClockDataExport(uri: Uri, context: Context) {
        state = state.copy(exportFilterDialogVisible = false, statusMessage = "Exporting data...")

        viewModelScope.launch {
            try {
                exportClockDataUseCase.exportToExternalDestination(
                    context,
                    uri.toString(),
                    buildExportClockFilters(clockRecordFilters.value)
                )
                mChannel.send(DataManagementScreenEvent.OnExportSuccessful)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnExportFailed(e.message ?: "Export failed for an unexpected reason")
                )
            } finally {
                state = state.copy(statusMessage = null)
            }
        }
    }

    private fun performExternalBiometricDataExport(uri: Uri, context: Context) {
        state = state.copy(biometricFilterDialogVisible = false, statusMessage = "Exporting biometric data...")

        viewModelScope.launch {
            try {
                exportBiometricDataUseCase
                    .exportToDestination(
                        context,
                        uri.toString(),
                        biometricDataFilters.value.templateTypes,
                        biometricDataFilters.value.employeeIds
                    )
                mChannel.send(DataManagementScreenEvent.OnExportSuccessful)
            } finally {
                state = state.copy(statusMessage = null)
            }
        }
    }

    private fun importBiometricDataLocationSelected(uri: Uri, context: Context) {
        viewModelScope.launch {
            state = state.copy(statusMessage = "Importing data...")

            try {
                val success = importBiometricDataUseCase.importData(context, uri.toString())
                if (success) {
                    mChannel.send(DataManagementScreenEvent.OnImportSuccessful)
                } else {
                    mChannel.send(
                        DataManagementScreenEvent.OnImportFailed("No importable data found in the selected location")
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnImportFailed(e.message ?: "Import failed for an unexpected reason")
                )
            }

            // Cleared after both success and handled failure. A rethrown cancellation skips this
            // line.
            state = state.copy(statusMessage = null)
        }
    }

}
