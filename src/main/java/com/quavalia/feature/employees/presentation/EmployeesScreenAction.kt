/*
 * Defines the user actions the employees screen can send, covering search, card scan, detail view,
 * camera controls and the face identification flow.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap

sealed interface EmployeesScreenAction {
    data class OnSearchValueChanged(val searchValue: String) : EmployeesScreenAction
    data object OpenCardScan : EmployeesScreenAction
    data object ViewDetail : EmployeesScreenAction
    data object ToggleFlash : EmployeesScreenAction
    data object ToggleCameraDirection : EmployeesScreenAction
    data object StartFaceIdentify : EmployeesScreenAction
    data object CancelFaceIdentify : EmployeesScreenAction
    /**
     * Carries one camera frame as a Bitmap to be checked during face identification.
     */
    data class ProcessIdentifyFrame(val bitmap: Bitmap) : EmployeesScreenAction
}
