/*
 * Turns each SynchronizationItem into a localized label for display, resolving strings through the
 * given Context.
 */
package com.quavalia.feature.sync.presentation

import android.content.Context
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.feature.sync.domain.SynchronizationItem

/**
 * Fixed items map straight to a string resource. Items tied to an employee format their
 * employeeNumber into the string through UiText.StringResource. The when covers every case, so
 * adding a new item forces a new branch here.
 */
fun SynchronizationItem.toUiText(context: Context): String =
    when (this) {
        SynchronizationItem.DeviceConfiguration ->
            context.getString(R.string.sync_item_device_configuration)

        SynchronizationItem.EmployeeInformation ->
            context.getString(R.string.sync_item_employee_information)

        is SynchronizationItem.LocalClockData ->
            UiText.StringResource(
                R.string.sync_item_local_clock_data,
                employeeNumber,
            ).asString(context)

        is SynchronizationItem.RemoteClockData ->
            UiText.StringResource(
                R.string.sync_item_remote_clock_data,
                employeeNumber,
            ).asString(context)

        is SynchronizationItem.BiometricTemplates ->
            UiText.StringResource(
                R.string.sync_item_biometric_data,
                employeeNumber,
            ).asString(context)
    }
