/*
 * Turns an EmployeeAuthenticationMethod into its localized title, read from string resources
 * during composition.
 */
package com.quavalia.core.presentation.designsystem.mappers

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.presentation.designsystem.R

@Composable
fun EmployeeAuthenticationMethod.getTitle(): String {
    // NfcOrFace uses the nfc_plus_face string; with no else branch, a new method will not compile
    // until it is mapped here.
    return when (this) {
        EmployeeAuthenticationMethod.None -> stringResource(R.string.employee_auth_method_none)
        EmployeeAuthenticationMethod.Nfc -> stringResource(R.string.employee_auth_method_nfc)
        EmployeeAuthenticationMethod.Face -> stringResource(R.string.employee_auth_method_face)
        EmployeeAuthenticationMethod.NfcOrFace -> stringResource(R.string.employee_auth_method_nfc_plus_face)
    }
}
