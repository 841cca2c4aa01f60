/*
 * Builds the device settings screen in Jetpack Compose as a scrollable list of sections whose
 * cards each read one value from SettingsScreenState and, when edited, send a SettingsScreenAction
 * back through onAction. SettingsScreenRoot gets the view model from Koin and hands its state and
 * onAction to SettingsScreen, which stores no setting values itself. Several cards check input
 * here and show a Toast instead of sending an action, and some sections and cards appear only when
 * other settings allow them. Two remembered flags open a supervisor-PIN sheet and a
 * delete-confirmation dialog. Two LaunchedEffects turn one-shot state fields into a Toast or a
 * share chooser, then ask the view model to clear those fields.
 */
package com.quavalia.feature.settings.presentation

import android.content.Intent
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.FileProvider
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType
import com.quavalia.core.domain.settings.getSettingDefault
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.components.Section
import com.quavalia.core.presentation.ui.PinEntrySheet
import com.quavalia.feature.settings.presentation.components.BooleanSettingCard
import com.quavalia.feature.settings.presentation.components.ClockModeSelectDialog
import com.quavalia.feature.settings.presentation.components.ClockModeSettingCard
import com.quavalia.feature.settings.presentation.components.DoubleSettingCard
import com.quavalia.feature.settings.presentation.components.EmployeeAuthenticationMethodSettingCard
import com.quavalia.feature.settings.presentation.components.IntListSettingCard
import com.quavalia.feature.settings.presentation.components.IntegerSettingCard
import com.quavalia.feature.settings.presentation.components.SettingCard
import com.quavalia.feature.settings.presentation.components.TimeOfDaySettingCard
import java.io.File
import org.koin.compose.viewmodel.koinViewModel

/**
 * Thin wrapper that resolves the view model through Koin by default, so a caller can pass its own
 * instance, and forwards its state and action handler to the stateless SettingsScreen below.
 */
@Composable
fun SettingsScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: SettingsScreenViewModel = koinViewModel()
) {
    // Read on each recomposition of this function and passed straight down, so every card works
    // from the state object the view model currently exposes.
    val state = viewModel.state

    // Passing viewModel::onAction as a function reference keeps SettingsScreen free of any view
    // model type, so it can be driven with any state and any action handler.
    SettingsScreen(
        onNavigateBack = onNavigateBack,
        state = state,
        onAction = viewModel::onAction
    )
}

/**
 * Stateless apart from two UI-only flags: every setting value comes from state and every change
 * leaves through onAction, so a card shows a new value only after the view model publishes an
 * updated state.
 */
@Composable
internal fun SettingsScreen(
    onNavigateBack: () -> Unit,
    state: SettingsScreenState,
    onAction: (SettingsScreenAction) -> Unit
) {
    // Used for Toasts, for string lookups inside callbacks and effects, for the share chooser and
    // for the actions that carry a Context (debug logging, biometric debug files, deletion).
    val context = LocalContext.current
    // Read once at the top so the PIN check in the sheet at the bottom compares against the same
    // value that decides whether the debug cards are enabled; an empty string counts as no PIN
    // set.
    val supervisorPin = state.getString(SettingId.SupervisorPin)
    val supervisorPinIsSet = supervisorPin.isNotEmpty()

    // Which debug action is waiting for PIN confirmation; any non-null value opens the
    // PinEntrySheet at the bottom. Held with remember, so it lasts only as long as this
    // composition and is never written to settings.
    var pinRequest by remember { mutableStateOf<BiometricDebugPinRequest?>(null) }
    // True while the delete confirmation dialog is shown; set by the delete card and cleared by
    // both dialog buttons and by dismissal.
    var confirmDeleteDebugFiles by remember { mutableStateOf(false) }

    // Keyed on a constant, so it runs once when the screen enters composition and again only if it
    // leaves and re-enters; the debug logging card then shows state.enableDebugLogging.
    LaunchedEffect(true) {
        onAction(SettingsScreenAction.ReadDebugLoggingSetting(context))
    }

    // Show the result of a manual debug-file cleanup, then clear it so the one-shot
    // doesn't replay.
    LaunchedEffect(state.debugNotice) {
        // The effect restarts on every change of debugNotice, including the change back to null
        // caused by ClearDebugNotice, so the null case returns without showing anything.
        val notice = state.debugNotice ?: return@LaunchedEffect
        // Used as an expression with no else branch, so adding a DebugNotice case will not compile
        // until it gets a message here.
        val msg = when (notice) {
            DebugNotice.NoFiles -> context.getString(R.string.biometric_debug_none)
            DebugNotice.Deleted -> context.getString(R.string.biometric_debug_deleted)
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        // Clearing returns the field to null, so a later notice of the same kind is a fresh change
        // that restarts this effect; without it, two equal notices in a row would produce only one
        // Toast.
        onAction(SettingsScreenAction.ClearDebugNotice)
    }

    // Hand off a freshly-built debug zip to the system share sheet, then clear it.
    LaunchedEffect(state.pendingDebugSharePath) {
        // Keyed on the path, so the chooser opens once for each new non-null path; null means no
        // share is pending.
        val path = state.pendingDebugSharePath ?: return@LaunchedEffect
        val file = File(path)
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared for the app whose configured paths cover this file; otherwise getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/zip"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets whichever app is picked in the chooser open the content
                    // URI without needing storage access of its own.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                context.getString(R.string.biometric_debug_share_title)
            )
        )
        // Sent as soon as startActivity returns, not when sharing finishes; clearing the path only
        // stops the same path from opening the chooser again.
        onAction(SettingsScreenAction.ClearPendingDebugShare)
    }

    RCScaffold(
        title = stringResource(R.string.settings_screen_title),
        onNavigateBack = onNavigateBack,
        contentContainerStyle = ContentContainerStyle.ScrollableColumn
    ) {
        // The General section is always shown whatever the device type or feature flags; inside
        // it, only the authentication method cards are conditional.
        Section(stringResource(R.string.section_general)) {

            // Values are integer clock mode codes, the same encoding fromClockMode produces. An
            // empty selection is dropped with no message, so at least one mode stays enabled. When
            // the new list no longer holds the current default operation mode, the default moves
            // to the first entry; for example, saving [2, 3] while the default encodes to 1 also
            // sets the default to 2. Both actions go out from one callback, list first.
            IntListSettingCard(
                title = stringResource(R.string.available_clock_modes_title),
                description = stringResource(R.string.available_clock_modes_description),
                value = state.getIntList(SettingId.EnabledClockModes),
                onUpdate = { newClockModes ->

                    if (newClockModes.isNotEmpty()) {
                        // Update enabled clock modes
                        onAction(
                            SettingsScreenAction.SetIntegerListSetting(
                                SettingId.EnabledClockModes, newClockModes
                            )
                        )

                        // If the selected default operation mode is no longer available, select the first available clock mode
                        val selectedDefaultOperationMode = state.getClockMode(SettingId.DefaultOperationMode)
                        // state is the snapshot captured when this card was composed, so it still
                        // holds the default from before the list update sent just above.
                        if (!newClockModes.contains(
                                selectedDefaultOperationMode.fromClockMode()
                            )
                        ) {
                            onAction(
                                SettingsScreenAction.SetIntegerSettingValue(
                                    SettingId.DefaultOperationMode, newClockModes[0]
                                )
                            )
                        }
                    }
                },
                content = { onUpdate, onDismiss ->
                    ClockModeSelectDialog(
                        state.getIntList(SettingId.EnabledClockModes),
                        onUpdate,
                        onDismiss
                    )
                }
            )

            // Choices come only from the enabled mode list, and the picked mode is stored as its
            // integer code through fromClockMode.
            ClockModeSettingCard(
                title = stringResource(R.string.operation_mode_title),
                description = stringResource(R.string.operation_mode_description),
                availableModes = state.getClockModeList(SettingId.EnabledClockModes),
                value = state.getClockMode(SettingId.DefaultOperationMode),
                onUpdate = { newClockMode ->
                    onAction(
                        SettingsScreenAction.SetIntegerSettingValue(
                            SettingId.DefaultOperationMode, newClockMode.fromClockMode()
                        )
                    )
                }
            )

            // With zero or one available method there is nothing to choose, so both authentication
            // method cards are hidden and their stored values are left as they are.
            if (state.availableAuthenticationMethods.size > 1) {
                // Time and units identification are separate settings; each is stored as the
                // integer code from fromAuthenticationTemplateType.
                EmployeeAuthenticationMethodSettingCard(
                    title = stringResource(R.string.authentication_method_time_title),
                    description = stringResource(R.string.authentication_method_time_description),
                    availableMethods = state.availableAuthenticationMethods,
                    value = state.getAuthenticationMethod(SettingId.IdentificationMethodsTime),
                    onUpdate = { newAuthenticationMethod ->
                        onAction(
                            SettingsScreenAction.SetIntegerSettingValue(
                                SettingId.IdentificationMethodsTime, newAuthenticationMethod.fromAuthenticationTemplateType()
                            )
                        )
                    }
                )

                EmployeeAuthenticationMethodSettingCard(
                    title = stringResource(R.string.authentication_method_units_title),
                    description = stringResource(R.string.authentication_method_units_description),
                    availableMethods = state.availableAuthenticationMethods,
                    value = state.getAuthenticationMethod(SettingId.IdentificationMethodsUnits),
                    onUpdate = { newAuthenticationMethod ->
                        onAction(
                            SettingsScreenAction.SetIntegerSettingValue(
                                SettingId.IdentificationMethodsUnits, newAuthenticationMethod.fromAuthenticationTemplateType()
                            )
                        )
                    }
                )
            }

            // Show Seconds in Employee History
            BooleanSettingCard(
                title = stringResource(R.string.show_seconds_in_history_view_title),
                description = stringResource(R.string.show_seconds_in_history_view_description),
                value = state.getBoolean(SettingId.ShowSecondsInHistoryView),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.ShowSecondsInHistoryView, newValue))
                }
            )

            // Define the number of days to keep records
            IntegerSettingCard(
                title = stringResource(R.string.data_retention_period_title),
                description = stringResource(R.string.data_retention_period_description),
                unit = "days",
                value = state.getInt(SettingId.DataRetentionPolicyDays),
                onUpdate = { newValue ->

                    // Only 1 to 31 days are accepted
                    if (newValue < 1) {
                        // The accepted range is 1 to 31 inclusive: 0 shows the minimum warning, 32
                        // shows the maximum warning and 15 is sent. Rejected values send no
                        // action, so the stored value stays unchanged.
                        Toast.makeText(
                            context,
                            context.getString(R.string.data_retention_period_min_warning),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (newValue > 31) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.data_retention_period_max_warning),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        onAction(
                            SettingsScreenAction.SetIntegerSettingValue(
                                SettingId.DataRetentionPolicyDays, newValue
                            )
                        )
                    }
                }
            )
        }

        // Standalone devices hide the whole sync section; the stored sync interval and
        // multi-device totals values are not touched.
        if (state.deviceType !is DeviceType.Standalone) {
            Section(stringResource(R.string.section_sync_online_functionality)) {
                // Periodic sync interval
                IntegerSettingCard(
                    title = stringResource(R.string.periodic_sync_interval_title),
                    description = stringResource(R.string.periodic_sync_interval_description),
                    unit = "min",
                    value = state.getInt(SettingId.PeriodicSyncInterval),
                    onUpdate = { newValue ->
                        // No safety checks, any value is valid.
                        onAction(
                            SettingsScreenAction.SetIntegerSettingValue(
                                SettingId.PeriodicSyncInterval, newValue
                            )
                        )
                    }
                )

                // Use multi device totals
                BooleanSettingCard(
                    title = stringResource(R.string.use_multi_device_totals_title),
                    description = stringResource(R.string.use_multi_device_totals_description),
                    value = state.getBoolean(SettingId.UseMultiDeviceTotals),
                    onUpdate = { newValue ->
                        onAction(
                            SettingsScreenAction.SetBooleanSettingValue(
                                SettingId.UseMultiDeviceTotals, newValue
                            )
                        )
                    }
                )
            }
        }

        Section(stringResource(R.string.section_workflow)) {

            // Disable Clock In / Clock Out
            BooleanSettingCard(
                title = stringResource(R.string.disable_clock_in_out_title),
                description = stringResource(R.string.disable_clock_in_out_description),
                value = state.getBoolean(SettingId.DisableClockInOut),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.DisableClockInOut, newValue))
                }
            )

            // Enforce access control
            BooleanSettingCard(
                title = stringResource(R.string.enforce_access_control_title),
                description = stringResource(R.string.enforce_access_control_description),
                value = state.getBoolean(SettingId.EnforceAccessControl),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.EnforceAccessControl, newValue))
                }
            )

            // The attendance reset interval is offered only when clock in/out is enabled and
            // access control is not enforced; if either flag is on, the card disappears but its
            // stored value remains.
            if (!state.getBoolean(SettingId.DisableClockInOut)) {
                if (!state.getBoolean(SettingId.EnforceAccessControl)) {
                    // Attendance state reset
                    IntegerSettingCard(
                        title = stringResource(R.string.attendance_state_reset_interval_title),
                        description = stringResource(R.string.attendance_state_reset_interval_description),
                        unit = "hrs",
                        value = state.getInt(SettingId.AttendanceStateResetInterval),
                        onUpdate = { newValue ->
                            // No safety checks, any value is valid.
                            onAction(
                                SettingsScreenAction.SetIntegerSettingValue(
                                    SettingId.AttendanceStateResetInterval, newValue
                                )
                            )
                        }
                    )
                }
            }

            // Unlike the retention card, there is no range check here: any integer the card
            // returns, including 0 or a negative number, is sent as is.
            IntegerSettingCard(
                title = stringResource(R.string.min_time_between_records_title),
                description = stringResource(R.string.min_time_between_records_description),
                unit = "sec",
                value = state.getInt(SettingId.MinTimeBetweenRecords),
                onUpdate = { newValue ->
                    onAction(
                        SettingsScreenAction.SetIntegerSettingValue(
                            SettingId.MinTimeBetweenRecords, newValue
                        )
                    )
                }
            )

            // Lock Piecework Quantity
            BooleanSettingCard(
                title = stringResource(R.string.lock_piecework_quantity_title),
                description = stringResource(R.string.lock_piecework_quantity_description),
                value = state.getBoolean(SettingId.LockPieceworkQuantity),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.LockPieceworkQuantity, newValue))

                    // Reset the piecework quantity to 1 whenever the lock is toggled
                    onAction(SettingsScreenAction.SetDoubleSettingValue(SettingId.PieceworkQuantity, 1.0))
                }
            )

            // The lock Lookups setting can only be changed if the supervisor pin is set
            val supervisorPinIsSet = state.getString(SettingId.SupervisorPin).isNotEmpty()

            // The lookups lock can be switched only while a supervisor PIN exists; with an empty
            // PIN the card is disabled and its description explains why, yet the stored value is
            // still shown.
            val title = stringResource(R.string.lock_lookups_title)

            // Lock "Lookups" description must be updated for when Supervisor Pin is not set
            val description =
                if (supervisorPinIsSet) stringResource(R.string.lock_lookups_description) else stringResource(
                    R.string.lock_lookups_requires_pin
                )

            // enabled only controls editing; clearing the PIN later leaves LockLookups as it was.
            BooleanSettingCard(
                title = title,
                description = description,
                value = state.getBoolean(SettingId.LockLookups),
                enabled = supervisorPinIsSet,
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.LockLookups, newValue))
                }
            )

            // Remember last selected lookups
            BooleanSettingCard(
                title = stringResource(R.string.remember_last_lookups_title),
                description = stringResource(R.string.remember_last_lookups_description),
                value = state.getBoolean(SettingId.RememberLastLookups),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.RememberLastLookups, newValue))
                }
            )

            // The fixed quantity editor exists only while the lock is on. Its limits of 0.0 to
            // 99999.99 are handed to the card, and this callback sends whatever value the card
            // returns.
            if (state.getBoolean(SettingId.LockPieceworkQuantity)) {
                DoubleSettingCard(
                    title = stringResource(R.string.piecework_quantity_title),
                    description = stringResource(R.string.piecework_quantity_description),
                    unit = "",
                    value = state.getDouble(SettingId.PieceworkQuantity),
                    minValue = 0.0,
                    maxValue = 99999.99,
                    onUpdate = { newValue ->
                        onAction(SettingsScreenAction.SetDoubleSettingValue(SettingId.PieceworkQuantity, newValue))
                    }
                )
            }

            // The reset point is stored as the string TimeOfDaySettingCard returns; no format
            // check is made here.
            TimeOfDaySettingCard(
                title = stringResource(R.string.piecework_reset_point_title),
                description = stringResource(R.string.piecework_reset_point_description),
                value = state.getString(SettingId.PieceworkResetPoint),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetStringSettingValue(SettingId.PieceworkResetPoint, newValue))
                }
            )
        }

        // The face recognition section appears only when state.biometricsEnabled is true. Liveness
        // and flash use dedicated actions and state fields instead of the generic setting writes,
        // while strictness goes through SetDoubleSettingValue, limited to 0.0 to 1.0 and shown as
        // a percentage.
        if (state.biometricsEnabled) {
            Section(stringResource(R.string.section_face_recognition)) {
                // Liveness Check
                BooleanSettingCard(
                    title = stringResource(R.string.liveness_check_title),
                    description = stringResource(R.string.liveness_check_description),
                    value = state.livenessEnabled,
                    onUpdate = { newValue ->
                        onAction(SettingsScreenAction.SetLivenessEnabled(newValue))
                    }
                )

                // Flash for Clocking
                BooleanSettingCard(
                    title = stringResource(R.string.flash_setting_title),
                    description = stringResource(R.string.flash_setting_description),
                    value = state.flashEnabled,
                    onUpdate = { newValue ->
                        onAction(SettingsScreenAction.SetFlashEnabled(newValue))
                    }
                )

                // Face Strictness
                DoubleSettingCard(
                    title = stringResource(R.string.face_match_strictness_title),
                    description = stringResource(R.string.face_match_strictness_description),
                    value = state.getDouble(SettingId.FaceMatchStrictness),
                    minValue = 0.0,
                    maxValue = 1.0,
                    asPercentage = true,
                    onUpdate = { newValue ->
                        onAction(SettingsScreenAction.SetDoubleSettingValue(SettingId.FaceMatchStrictness, newValue))
                    }
                )
            }
        }

        // Only the enable switch shows until weighing is on. Every other weighing card depends on
        // WeighingEnabled, and the limit editor and alarm also depend on
        // WeighingImposeWeightLimit.
        Section("Weighing") {

            // Enable weighing
            BooleanSettingCard(
                title = stringResource(R.string.enable_bluetooth_weighing_title),
                description = stringResource(R.string.enable_bluetooth_weighing_description),
                value = state.getBoolean(SettingId.WeighingEnabled),
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetBooleanSettingValue(SettingId.WeighingEnabled, newValue))
                }
            )

            // The threshold card's bounds are read live from the tare sample and the limit,
            // keeping the threshold between them: with tare 0.5 and limit 999.0 the card gets 0.5
            // to 999.0.
            if (state.getBoolean(SettingId.WeighingEnabled)) {
                // Weight Threshold
                DoubleSettingCard(
                    title = stringResource(R.string.weight_threshold_title),
                    description = stringResource(R.string.weight_threshold_description),
                    unit = "kg",
                    value = state.getDouble(SettingId.WeighingThreshold),
                    minValue = state.getDouble(SettingId.WeighingTareSample),
                    maxValue = state.getDouble(SettingId.WeighingLimit),
                    onUpdate = { newValue ->
                        onAction(SettingsScreenAction.SetDoubleSettingValue(SettingId.WeighingThreshold, newValue))
                    }
                )

                // Tare Sample Weight
                DoubleSettingCard(
                    title = stringResource(R.string.tare_sample_title),
                    description = stringResource(R.string.tare_sample_description),
                    unit = "kg",
                    value = state.getDouble(SettingId.WeighingTareSample),
                    onUpdate = { newValue ->

                        // Checks
                        if (newValue >= state.getDouble(SettingId.WeighingThreshold)) {
                            // The tare sample must be strictly below both the threshold and the
                            // limit, checked in that order. With threshold 5.0 and limit 20.0, 5.0
                            // shows the threshold warning and 4.9 is saved. A rejected value sends
                            // nothing.
                            Toast.makeText(
                                context,
                                context.getString(R.string.tare_sample_warning_more_than_threshold),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else if (newValue >= state.getDouble(SettingId.WeighingLimit)) {
                            // Reached only when the value is below the threshold but at or above
                            // the limit; both checks read the same state snapshot.
                            Toast.makeText(
                                context,
                                context.getString(R.string.tare_sample_warning_more_than_limit),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            onAction(
                                SettingsScreenAction.SetDoubleSettingValue(
                                    SettingId.WeighingTareSample, newValue
                                )
                            )
                        }
                    }
                )

                // Impose weight limit?
                BooleanSettingCard(
                    title = stringResource(R.string.weight_impose_limit_title),
                    description = stringResource(R.string.weight_impose_limit_description),
                    value = state.getBoolean(SettingId.WeighingImposeWeightLimit),
                    onUpdate = { newValue ->
                        onAction(
                            SettingsScreenAction.SetBooleanSettingValue(
                                SettingId.WeighingImposeWeightLimit, newValue
                            )
                        )

                        if (!newValue) {
                            // Switching the limit off also turns the limit alarm off and writes
                            // 999.0 into WeighingLimit; the threshold card uses that limit as its
                            // maximum, so it is bounded by 999.0 afterwards.
                            onAction(
                                SettingsScreenAction.SetBooleanSettingValue(
                                    SettingId.WeighingLimitAlarmEnabled, false
                                )
                            )
                            // Each write is a separate action, so one toggle of the switch reaches
                            // the view model as three updates in this order: impose flag, alarm,
                            // limit.
                            onAction(
                                SettingsScreenAction.SetDoubleSettingValue(
                                    SettingId.WeighingLimit, 999.0
                                )
                            )
                        } else {
                            // Event for weight limit enabled - when newly enabled then reset to default value
                            onAction(
                                SettingsScreenAction.SetDoubleSettingValue(
                                    SettingId.WeighingLimit,
                                    getSettingDefault(SettingId.WeighingLimit).valueAsDouble!!
                                )
                            )
                        }
                    }
                )

                // The limit editor and alarm toggle exist only while a limit is imposed; hiding
                // them does not change stored values, although switching the limit off has already
                // rewritten them above.
                if (state.getBoolean(SettingId.WeighingImposeWeightLimit)) {

                    // Weight Limit
                    DoubleSettingCard(
                        title = stringResource(R.string.weight_limit_title),
                        description = stringResource(R.string.weight_limit_description),
                        unit = "kg",
                        value = state.getDouble(SettingId.WeighingLimit),
                        onUpdate = { newValue ->

                            if (newValue == 0.0) {
                                // Checks run in order: zero, then at or below the threshold, then
                                // at or below the tare sample. With tare 0.5 and threshold 5.0,
                                // 0.0 gives the zero warning, 5.0 gives the threshold warning and
                                // 12.0 is saved.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.weight_limit_warning_zero),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (newValue <= state.getDouble(SettingId.WeighingThreshold)) {
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.weight_limit_warning_less_than_threshold),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (newValue <= state.getDouble(SettingId.WeighingTareSample)) { // Tare Sample
                                // Tested after the threshold check, so this message shows only for
                                // a value above the threshold but at or below the tare sample.
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.weight_limit_warning_less_than_tare_sample),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                // Only a non-zero value strictly above both the threshold and the
                                // tare sample reaches the view model.
                                onAction(
                                    SettingsScreenAction.SetDoubleSettingValue(
                                        SettingId.WeighingLimit, newValue
                                    )
                                )
                            }
                        }
                    )

                    // Weight limit alarm
                    BooleanSettingCard(
                        title = stringResource(R.string.weight_limit_alarm_title),
                        description = stringResource(R.string.weight_limit_alarm_description),
                        value = state.getBoolean(SettingId.WeighingLimitAlarmEnabled),
                        onUpdate = { newValue ->
                            onAction(
                                SettingsScreenAction.SetBooleanSettingValue(
                                    SettingId.WeighingLimitAlarmEnabled, newValue
                                )
                            )
                        }
                    )
                }

                // Enable high sensitivity weighing mode
                BooleanSettingCard(
                    title = stringResource(R.string.high_sensitivity_mode_title),
                    description = stringResource(R.string.high_sensitivity_mode_description),
                    value = state.getBoolean(SettingId.WeighingHighSensitivityModeEnabled),
                    onUpdate = { newValue ->
                        onAction(
                            SettingsScreenAction.SetBooleanSettingValue(
                                SettingId.WeighingHighSensitivityModeEnabled, newValue
                            )
                        )
                    }
                )
            }
        }

        // Debug logging uses its own action with a Context, and its card shows
        // state.enableDebugLogging loaded by the start-up effect. The biometric capture switch
        // changes nothing by itself: it only stores Enable or Disable in pinRequest, and its shown
        // value stays state.createBiometricDebugFiles until a correct PIN sends
        // SetBiometricDebugFiles. The capture and share cards are enabled only while supervisorPin
        // is non-empty.
        Section("Debug") {
            // Enable debug logging
            BooleanSettingCard(
                title = stringResource(R.string.enable_debug_logging_title),
                description = stringResource(R.string.enable_debug_logging_description),
                value = state.enableDebugLogging,
                onUpdate = { newValue ->
                    onAction(SettingsScreenAction.SetDebugLogging(context, newValue))
                }
            )

            // Toggling biometric debug-file capture is gated behind the supervisor PIN.
            BooleanSettingCard(
                title = stringResource(R.string.create_biometric_debug_files_title),
                description = if (supervisorPinIsSet) {
                    // The description switches to a missing-PIN hint when no PIN is set, matching
                    // the card's disabled state.
                    stringResource(R.string.create_biometric_debug_files_description)
                } else {
                    stringResource(R.string.create_biometric_debug_files_needs_pin)
                },
                value = state.createBiometricDebugFiles,
                enabled = supervisorPinIsSet,
                onUpdate = { newValue ->
                    pinRequest = if (newValue) BiometricDebugPinRequest.Enable
                    else BiometricDebugPinRequest.Disable
                }
            )

            // Share the biometric debug files after supervisor PIN entry
            SettingCard(
                title = stringResource(R.string.share_biometric_debug_files_title),
                description = stringResource(R.string.share_biometric_debug_files_description),
                enabled = supervisorPinIsSet,
                onClick = { pinRequest = BiometricDebugPinRequest.Share },
                interactionElement = {
                    Icon(
                        imageVector = Icons.Default.Share,
                        contentDescription = null,
                    )
                }
            )

            // Delete the saved debug files after confirmation
            SettingCard(
                title = stringResource(R.string.delete_biometric_debug_files_title),
                description = stringResource(R.string.delete_biometric_debug_files_description),
                onClick = { confirmDeleteDebugFiles = true },
                interactionElement = {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.error,
                    )
                }
            )
        }
    }

    // Deletion needs only this confirmation, not the PIN, and its card is not disabled when no PIN
    // is set. The flag is cleared before the action is sent, so the dialog closes at once; the
    // screen learns the outcome only through state changes such as debugNotice in the effect
    // above.
    if (confirmDeleteDebugFiles) {
        AlertDialog(
            onDismissRequest = { confirmDeleteDebugFiles = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeleteDebugFiles = false
                    onAction(SettingsScreenAction.DeleteBiometricDebugFiles(context))
                }) { Text(stringResource(R.string.delete_biometric_debug_files_title)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteDebugFiles = false }) {
                    // The cancel label comes from the design system module's resources, so it is
                    // qualified with that module's R class instead of this feature's.
                    Text(stringResource(com.quavalia.core.presentation.designsystem.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_biometric_debug_files_title)) },
            text = { Text(stringResource(R.string.delete_biometric_debug_files_confirm)) },
        )
    }

    // Supervisor PIN gate for the biometric debug actions (see BiometricDebugPinRequest)
    PinEntrySheet(
        isOpen = pinRequest != null,
        onDismiss = { pinRequest = null },
        onPinEntryCompleted = { enteredPin ->
            val request = pinRequest
            pinRequest = null
            if (enteredPin != supervisorPin) {
                // The pending request is copied and cleared before the check, so the sheet closes
                // whether or not the PIN matches. A wrong PIN only shows this Toast, and the user
                // must tap the card again. The comparison is exact string equality against
                // supervisorPin from the top of this function.
                Toast.makeText(
                    context,
                    context.getString(R.string.biometric_debug_pin_incorrect),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Each request maps to one action carrying the Context. Enable and Disable set the
                // capture flag to true or false. Share sends ShareBiometricDebugFiles; the chooser
                // opens only when state.pendingDebugSharePath becomes non-null, in the effect
                // above.
                when (request) {
                    BiometricDebugPinRequest.Enable -> onAction(
                        SettingsScreenAction.SetBiometricDebugFiles(context, true)
                    )
                    BiometricDebugPinRequest.Disable -> onAction(
                        SettingsScreenAction.SetBiometricDebugFiles(context, false)
                    )
                    BiometricDebugPinRequest.Share -> onAction(
                        SettingsScreenAction.ShareBiometricDebugFiles(context)
                    )
                    // Listed so the when covers the nullable type; a null request sends nothing.
                    null -> Unit
                }
            }
        }
    )
}

// -------------------------------------------------------------------------------------------
// Previews
// -------------------------------------------------------------------------------------------

@Preview(
    name = "SettingsScreen - Light",
    uiMode = Configuration.UI_MODE_NIGHT_NO
)
@Composable
private fun SettingsScreenPreview() {
    RemoteClockingTheme {
    }
}
