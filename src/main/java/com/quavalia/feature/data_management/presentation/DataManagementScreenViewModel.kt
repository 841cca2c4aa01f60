/*
 * Backs the data management screen by holding Compose-observable screen state, export filter flows
 * and a one-shot event channel, and by turning user actions into export and import work. On
 * construction it starts coroutines that keep employee, clock and template counts, storage
 * availability and device type in state, and it seeds the export filters. Exports and imports
 * follow a fixed order: a begin action opens a filter dialog or asks for a location, confirming
 * stores the filters and emits OnRequestFilesystemSource, and the matching location-selected
 * action carries the chosen Uri to the use case. Each long operation sets processingAction while
 * it runs, reports the outcome as an event and then clears it.
 */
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
import com.quavalia.core.domain.device.DeviceType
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Repositories and services without val are used only during construction by the init collectors;
 * only the four data use cases are kept as properties for the action handlers.
 */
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
    internal var awaitingManualSyncCompletion = false

    /**
     * Backed by Compose snapshot state, so composables reading it recompose on each replacement.
     * biometricsEnabled is read once here and not refreshed later in this class, and Face is the
     * only template type offered.
     */
    var state by mutableStateOf(
        DataManagementScreenState(
            availableAuthenticationTemplateTypes = listOf(AuthenticationTemplateType.Face),
            biometricsEnabled = isBiometricsEnabledUseCase(),
        )
    )
        /**
         * Only this view model and its collectors replace the state, always by copying it.
         */
        internal set

    /**
     * Internal mutable flow so collectors elsewhere in the module can update it, while the UI sees
     * only the read-only view below.
     */
    internal val mClockRecordFilters = MutableStateFlow(ClockRecordExportFilterState())
    /**
     * Current clock-export filters.
     */
    val clockRecordFilters: StateFlow<ClockRecordExportFilterState> = mClockRecordFilters.asStateFlow()

    /**
     * Starts with default filters; init then overwrites templateTypes with the available template
     * types.
     */
    internal val mBiometricDataFilters = MutableStateFlow(BiometricDataExportFilters())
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
     * Created with no capacity argument, so it is a rendezvous channel: send suspends until a
     * collector receives. That is why every send is wrapped in its own viewModelScope.launch
     * instead of being called from the non-suspending action handlers.
     */
    private val mChannel = Channel<DataManagementScreenEvent>()
    /**
     * receiveAsFlow hands each event to a single collector, so events are consumed once and not
     * replayed to later collectors.
     */
    val events: Flow<DataManagementScreenEvent> = mChannel.receiveAsFlow()

    init {
        // Seed the clock-export employee selection from the employee list.
        viewModelScope.launch {
            // takeWhile is checked on each emission, so seeding stops once any ids are present.
            // Example: the initial emptyList leaves ids empty; a later list of three employees
            // sets three ids; the next emission fails the check and collection ends. An empty list
            // keeps the collector waiting.
            employees
                .takeWhile { mClockRecordFilters.value.employeeIds.isEmpty() }
                .flowOn(Dispatchers.IO)
                .collectLatest { employees ->
                    mClockRecordFilters.update { filters ->
                        filters.copy(employeeIds = employees.map { employee -> employee.id })
                    }
                }
        }

        viewModelScope.launch {
            // The storage flow may emit from any thread, so each value is applied on Main before
            // it touches state.
            storageManagementService.hasExternalStorage
                .collectLatest { hasExternalStorage ->
                    withContext(Dispatchers.Main) {
                        updateExternalStorageState(hasExternalStorage)
                    }
                }
        }

        // Load non-observable session settings off the main thread and expose via state.
        viewModelScope.launch {
            // The device type is read on IO; the launch itself runs on viewModelScope's main
            // dispatcher, so the state write after withContext happens back on Main.
            val deviceType = withContext(Dispatchers.IO) {
                sessionStorage.getDeviceType()
            }
            // A missing device type falls back to Standalone rather than leaving the field null.
            state = state.copy(deviceType = deviceType ?: DeviceType.Standalone)
        }

        viewModelScope.launch {
            // flowOn moves only the upstream query to IO; the collect block and the Main switch
            // keep state writes on the main thread.
            employeeRepository.getCountAsFlow()
                .flowOn(Dispatchers.IO)
                .collect { count ->
                    withContext(Dispatchers.Main) {
                        state = state.copy(
                            totalEmployees = count
                        )
                    }
                }
        }
        viewModelScope.launch {
            // Same pattern as the total count, but for the allowed-employee count.
            employeeRepository.getAllowedCountAsFlow()
                .flowOn(Dispatchers.IO)
                .collect { allowedCount ->
                    withContext(Dispatchers.Main) {
                        state = state.copy(
                            totalAllowedEmployees = allowedCount
                        )
                    }
                }
        }
        // These helpers receive the view model itself, which gives them access to its internal
        // state setter and fields.
        viewModelScope.launch { collectClockCount(clockRepository, this@DataManagementScreenViewModel) }
        viewModelScope.launch { collectUnsynchronizedClockCount(clockRepository, this@DataManagementScreenViewModel) }
        viewModelScope.launch { collectFaceTemplateCount(employeeAuthRepository, this@DataManagementScreenViewModel) }
        viewModelScope.launch { collectUnsynchronizedTemplateCount(employeeAuthRepository, this@DataManagementScreenViewModel) }

        // Observe manual sync status for post-sync-complete dialog handling.
        viewModelScope.launch { observeSyncStatus(activeSyncService, clockRepository) }

        // Runs synchronously at the end of init, so the biometric filters default to every
        // available template type (currently just Face) before any action can arrive.
        mBiometricDataFilters.update {
            it.copy(templateTypes = state.availableAuthenticationTemplateTypes)
        }
    }

    /**
     * Single entry point from the UI. Each action maps to one handler, and the location-selected
     * actions are the second half of the begin/confirm flows below.
     */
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
                state = state.copy(isSyncIncompleteDialogOpen = false)
            }
            is DataManagementScreenAction.OnManualSyncTriggered -> {
                // Only sets the flag here. It is internal so the sync-status observer in the
                // module can read and reset it.
                awaitingManualSyncCompletion = true
            }
        }
    }

    private fun openSystemNetworkSettings(context: Context) {
        // Starts the system wireless settings screen using the caller's Context, not an
        // application context held by this view model.
        context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
    }

    private fun beginExportData() {
        // exportAction decides what confirmClockDataExportFilters does next, and filesystemTarget
        // records which operation the upcoming location request is for.
        state = state.copy(
            isClockDataExportFilterDialogOpen = true,
            exportAction = ExportAction.ExportClockData,
            filesystemTarget = FilesystemTarget.ForExportClockData
        )
    }

    private fun beginBiometricDataExport() {
        // Opens the biometric filter dialog. Confirming it only proceeds while exportAction stays
        // ExportBiometricData.
        state = state.copy(
            isBiometricDataExportFiltersDialogOpen = true,
            exportAction = ExportAction.ExportBiometricData,
            filesystemTarget = FilesystemTarget.ForExportBiometricData
        )
    }

    private fun beginExportAndShare() {
        // Shares the clock filter dialog with beginExportData; only exportAction differs, which
        // sends confirmation to the share path instead of a location request.
        state = state.copy(
            isClockDataExportFilterDialogOpen = true,
            exportAction = ExportAction.ExportAndShareClockData,
            filesystemTarget = FilesystemTarget.ForExportClockData
        )
    }

    private fun confirmClockDataExportFilters(context: Context, newFilters: ClockRecordExportFilterState) {
        // Logs only the size of the employee list, not the ids themselves.
        Timber.d(
            "[Export] confirm filters: dates=%s %s..%s %s, modes=%s, recordScope=%s, employeeScope=%s, employeeIds.size=%d",
            newFilters.fromDate, newFilters.fromTime, newFilters.toDate, newFilters.toTime,
            newFilters.clockModes, newFilters.recordScope, newFilters.employeeScope, newFilters.employeeIds.size
        )
        // The filters are stored before branching, because performExternalClockDataExport later
        // reads them from clockRecordFilters when the location arrives.
        mClockRecordFilters.update { newFilters }
        state = state.copy(isClockDataExportFilterDialogOpen = false)
        // Any other exportAction, including a biometric one, only stores the filters and closes
        // the dialog.
        when (state.exportAction) {
            ExportAction.ExportClockData -> {
                viewModelScope.launch {
                    mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
                }
            }
            ExportAction.ExportAndShareClockData -> {
                // Passes the new filters directly; this is the same value that was just stored.
                performExportAndShare(context, newFilters)
            }
            else -> {}
        }
    }

    private fun confirmBiometricDataExportFilters(newFilters: BiometricDataExportFilters) {
        // Filters are ignored unless a biometric export was begun. The dialog flag is cleared
        // later, in performExternalBiometricDataExport.
        if (state.exportAction == ExportAction.ExportBiometricData) {
            mBiometricDataFilters.update { newFilters }
            viewModelScope.launch {
                mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
            }
        }
    }

    private fun cancelExportData() {
        // Closes both filter dialogs. exportAction and filesystemTarget keep their last values.
        state = state.copy(isClockDataExportFilterDialogOpen = false, isBiometricDataExportFiltersDialogOpen = false)
    }

    private fun beginPayrollDataImport() {
        // There is no filter step for imports, so the location request is sent at once.
        state = state.copy(filesystemTarget = FilesystemTarget.ForImportPayrollData)
        viewModelScope.launch {
            mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
        }
    }

    private fun beginBiometricDataImport() {
        state = state.copy(filesystemTarget = FilesystemTarget.ForImportBiometricData)
        viewModelScope.launch {
            mChannel.send(DataManagementScreenEvent.OnRequestFilesystemSource)
        }
    }

    private fun importPayrollDataLocationSelected(context: Context, uri: Uri) {
        viewModelScope.launch {
            // Set inside the coroutine, before the suspending import, so the UI shows the
            // processing label while it runs.
            state = state.copy(processingAction = "Importing data...")

            try {
                // A false result means nothing importable was found and is reported as a failure
                // with a fixed message; thrown exceptions are reported with their message or a
                // fallback text.
                val success = importDataUseCase.importData(context, uri.toString())

                if (success) {
                    mChannel.send(DataManagementScreenEvent.OnImportSuccessful)
                } else {
                    mChannel.send(
                        DataManagementScreenEvent.OnImportFailed("No importable data found in the selected location")
                    )
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop when viewModelScope is cancelled
                // instead of reporting it as an import failure. Kotlin's CancellationException is
                // this same type.
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnImportFailed(e.message ?: "Import failed for an unexpected reason")
                )
            }

            // Clears the processing label after either outcome has been sent.
            state = state.copy(processingAction = null)
        }
    }

    /**
     * Translates the user-facing [ClockRecordExportFilterState] into the data-layer
     * [ExportClockFilters] used by exporter use cases.
     */
    private fun buildExportClockFilters(state: ClockRecordExportFilterState): ExportClockFilters {
        // Local dates and times are converted to UTC zoned date-times before they reach the data
        // layer.
        val from = utcZonedDateTimeFromLocal(state.fromDate, state.fromTime)
        val to = utcZonedDateTimeFromLocal(state.toDate, state.toTime)
        // For EmployeeScope.All the id list is replaced by null. Example: scope Selected with ids
        // [4, 7] and RecordScope.Unsynchronized gives employeeIds [4, 7] and onlyUnsynchronized
        // true, while scope All gives employeeIds null whatever ids are stored.
        val employeeIds = when (state.employeeScope) {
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
        // The dialog flag is cleared again here even though confirmClockDataExportFilters has
        // already cleared it.
        state = state.copy(isClockDataExportFilterDialogOpen = false, processingAction = "Exporting data...")

        viewModelScope.launch {
            try {
                // Writes to an internal destination and returns its location as a string, which is
                // parsed into the share Uri.
                val fileUri = exportClockDataUseCase
                    .exportToInternalDestination(context, buildExportClockFilters(filters))

                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, Uri.parse(fileUri))
                    // Grants read access on the Uri so the app that receives the share can open
                    // the file.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Starts the chooser with the caller's Context. A failure here is caught below and
                // reported as an export failure.
                context.startActivity(Intent.createChooser(shareIntent, "Share file"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnExportFailed(e.message ?: "Export failed for an unexpected reason")
                )
            } finally {
                // finally clears the label on success, failure and cancellation alike.
                state = state.copy(processingAction = null)
            }
        }
    }

    private fun performExternalClockDataExport(uri: Uri, context: Context) {
        state = state.copy(isClockDataExportFilterDialogOpen = false, processingAction = "Exporting data...")

        viewModelScope.launch {
            try {
                // Uses the filters stored at confirmation time, converted only now, when the
                // location has been chosen.
                exportClockDataUseCase.exportToExternalDestination(
                    context,
                    uri.toString(),
                    buildExportClockFilters(clockRecordFilters.value)
                )
                // Only this and the biometric export report success; export-and-share reports no
                // success event.
                mChannel.send(DataManagementScreenEvent.OnExportSuccessful)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnExportFailed(e.message ?: "Export failed for an unexpected reason")
                )
            } finally {
                state = state.copy(processingAction = null)
            }
        }
    }

    private fun performExternalBiometricDataExport(uri: Uri, context: Context) {
        // Closes the biometric filter dialog, which confirmBiometricDataExportFilters leaves open.
        state = state.copy(isBiometricDataExportFiltersDialogOpen = false, processingAction = "Exporting biometric data...")

        viewModelScope.launch {
            try {
                // Reads template types and employee ids from the stored biometric filters, passed
                // as two separate arguments rather than as a filter object.
                exportBiometricDataUseCase
                    .exportToDestination(
                        context,
                        uri.toString(),
                        biometricDataFilters.value.templateTypes,
                        biometricDataFilters.value.employeeIds
                    )
                mChannel.send(DataManagementScreenEvent.OnExportSuccessful)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mChannel.send(
                    DataManagementScreenEvent.OnExportFailed(e.message ?: "Export failed for an unexpected reason")
                )
            } finally {
                state = state.copy(processingAction = null)
            }
        }
    }

    private fun importBiometricDataLocationSelected(uri: Uri, context: Context) {
        viewModelScope.launch {
            // Same sequence as the payroll import, using the biometric template use case.
            state = state.copy(processingAction = "Importing data...")

            try {
                // As with payroll, false means nothing importable was found, not that an error was
                // thrown.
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

            // Not in a finally block, so this runs only when the try completes or a
            // non-cancellation exception was caught and reported.
            state = state.copy(processingAction = null)
        }
    }

}
