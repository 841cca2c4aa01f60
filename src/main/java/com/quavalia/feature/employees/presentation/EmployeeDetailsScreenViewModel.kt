/*
 * Loads one employee for the details screen and exposes the result as Compose-observable state.
 * The id comes from the saved state key "id", biometrics is read once at construction, and init
 * starts loading. Two independent coroutines in viewModelScope then update state: one fetches the
 * employee on the IO dispatcher and clears isLoading, and the other keeps collecting face
 * templates and turns the first non-deleted one into a bitmap. Both write through copy, so each
 * update keeps the other's fields.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.employee.EmployeeRepository
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.domain.employee_auth.EmployeeAuthRepository
import com.quavalia.core.domain.face.avatarJpeg
import com.quavalia.core.domain.usecases.IsBiometricsEnabledUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmployeeDetailsScreenViewModel(
    savedStateHandle: SavedStateHandle,
    private val employeeRepository: EmployeeRepository,
    private val employeeAuthRepository: EmployeeAuthRepository,
    isBiometricsEnabledUseCase: IsBiometricsEnabledUseCase
) : ViewModel() {
    
    private val employeeId: String? = savedStateHandle["id"]
    
    var state by mutableStateOf(
        EmployeeDetailsScreenState(
            isLoading = true,
            biometricsEnabled = isBiometricsEnabledUseCase()
        )
    )
        private set
    
    init {
        loadEmployeeData(employeeId)
    }

    private fun loadEmployeeData(employeeId: String?) {
        // Without an id nothing is loaded, so isLoading ends false and employee and face stay
        // null.
        if (employeeId == null) {
            // Invalid employee ID
            state = state.copy(isLoading = false)
            return
        }
        viewModelScope.launch {
            val employee = withContext(Dispatchers.IO) {
                employeeRepository.getById(employeeId)
            }
            state = if (employee == null) {
                state.copy(employee = null, isLoading = false)
            } else {
                state.copy(employee = employee, isLoading = false)
            }
        }
        viewModelScope.launch {
            // The flow may emit many times, and each emission recomputes the face, so later
            // template changes update the screen.
            employeeAuthRepository.getEmployeeTemplatesByType(
                employeeId = employeeId,
                templateType = AuthenticationTemplateType.Face
            ).collect { templates ->
                if (templates.isEmpty()) {
                    state = state.copy(employeeFace = null)
                } else {
                    // Deleted templates are skipped, so if every template is deleted or the chosen
                    // one has no image data, the face becomes null.
                    val facePng = templates.firstOrNull { it.isDeleted.not() }?.rawImageData?.avatarJpeg()
                    val bitmap = facePng?.let(::byteArrayToBitmap)
                    state = state.copy(employeeFace = bitmap)
                }
            }
        }
    }

    companion object {
        /**
         * Returns null when the bytes cannot be decoded as an image, because BitmapFactory does
         * so.
         */
        internal fun byteArrayToBitmap(byteArray: ByteArray): Bitmap? {
            return BitmapFactory.decodeByteArray(
                byteArray,
                0,
                byteArray.size
            )
        }
    }
}
