package com.quavalia.feature.data_management.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.StorageManagementService
import com.quavalia.core.domain.employee.EmployeeRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Exposes storage availability and employee counts as one Compose state, fed by collectors that
 * run until the ViewModel is cleared.
 */
class DataManagementScreenViewModel(
    private val storageManagementService: StorageManagementService,
    private val sessionStorage: SessionStorage,
    private val employeeRepository: EmployeeRepository
) : ViewModel() {
    /**
     * Replaced with copies rather than mutated, so Compose sees each change; writes happen only on
     * the main thread.
     */
    var state by mutableStateOf(DataManagementScreenState())

    init {
        viewModelScope.launch {
            // collectLatest drops an unfinished update when a newer value arrives.
            storageManagementService.hasExternalStorage
                .collectLatest { hasExternalStorage ->
                    withContext(Dispatchers.Main) {
                        state = state.copy(hasExternalStorage = hasExternalStorage)
                    }
                }
        }
        viewModelScope.launch {
            val deviceType = withContext(Dispatchers.IO) {
                sessionStorage.getDeviceType()
            }
        }
        viewModelScope.launch {
            // flowOn moves only the upstream query to IO; the collector stays in viewModelScope.
            employeeRepository.countAsFlow
                .flowOn(Dispatchers.IO)
                .collect { count ->
                    withContext(Dispatchers.Main) {
                        // Copies from the current state so fields set by the other collectors
                        // survive.
                        state = state.copy(
                            dataManagementStatisticsCount = count
                        )
                    }
                }
        }
        viewModelScope.launch {
            employeeRepository.allowedCountAsFlow
                .flowOn(Dispatchers.IO)
                .collect { allowedCount ->
                    withContext(Dispatchers.Main) {
                        state = state.copy(
                            dataManagementStatisticsAllowed = allowedCount
                        )
                    }
                }
        }
    }
}
