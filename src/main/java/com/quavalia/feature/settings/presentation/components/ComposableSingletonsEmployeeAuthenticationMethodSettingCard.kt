/*
 * Holds composable lambdas that render EmployeeAuthenticationMethodSettingCard with a one-option
 * sample, so the card can be seen without real settings state; the second lambda wraps the first
 * in a Surface.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod

object `ComposableSingletons$EmployeeAuthenticationMethodSettingCardKt` {

    /**
     * Nfc is both the only entry in values and the selected method, so the selection is among the
     * offered values; onUpdate does nothing with a new method.
     */
    internal val `lambda$483386101`: @Composable () -> Unit = {
        val values = listOf(EmployeeAuthenticationMethod.Nfc)
        val method = EmployeeAuthenticationMethod.Nfc
        val onUpdate: (EmployeeAuthenticationMethod) -> Unit = {}
        EmployeeAuthenticationMethodSettingCard(title = "Authentication Method (Time)", description = "The method used to authenticate employees in Time/Attendance and Job Costing modes.", values = values, method = method, onUpdate = onUpdate)
    }

    internal val `lambda$-841167014`: @Composable () -> Unit = {
        Surface(content = `lambda$483386101`)
    }
}
