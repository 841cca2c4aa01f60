/*
 * Shows a list of employee clock records with a filter dialog and a PIN-gated flow for correcting
 * a record's clock state. The root composable collects the view model's employee, record and
 * filter flows and turns each emitted message into a long toast, then hands plain values to a
 * stateless screen. That screen sends every gesture back as a ClockHistoryScreenAction through
 * onAction, and the view model answers by changing the flags in the screen state. Those flags
 * decide whether the filter dialog, the PIN sheet, the state picker, a loading spinner or the
 * record list is on screen. Each row builds a description that depends on the clock mode and adds
 * notes for a corrected or refused edit, chips for sync state and source device, and an edit
 * button.
 */
package com.quavalia.feature.clock_history.presentation

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.domain.toRelativeDateTimeString
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.Edit
import com.quavalia.core.presentation.designsystem.Filter
import com.quavalia.core.presentation.designsystem.Sync
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.mappers.getIcon
import com.quavalia.core.presentation.ui.PinEntrySheet
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.koin.compose.viewmodel.koinViewModel

/**
 * Wires the view model to the stateless screen, so that ClockHistoryScreen can be previewed and
 * tested without Koin or flows.
 */
@Composable
fun ClockHistoryScreenRoot(
    onNavigateBack: () -> Unit,
    viewModel: ClockHistoryScreenViewModel = koinViewModel()
) {
    // collectAsState makes each flow a Compose state, so a new emission recomposes the screen with
    // the latest list or filter.
    val employees by viewModel.employees.collectAsState()
    val records by viewModel.records.collectAsState()
    val filterState by viewModel.filter.collectAsState()
    val context = LocalContext.current
    // Keyed on the view model, so the collection starts once and restarts only if a different view
    // model instance is passed in; each message shows as a long toast, using the context captured
    // from this composition.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
    }

    // Unlike the three flows above, state is read straight off the view model as a property and is
    // not collected here.
    ClockHistoryScreen(
        onNavigateBack = onNavigateBack,
        state = viewModel.state,
        onAction = viewModel::onAction,
        employees = employees,
        records = records,
        filterState = filterState
    )
}

/**
 * Holds no state of its own except the scroll position; everything it draws comes from parameters,
 * and every interaction goes out through onAction or onNavigateBack.
 */
@Composable
fun ClockHistoryScreen(
    onNavigateBack: () -> Unit,
    state: ClockHistoryScreenState,
    onAction: (ClockHistoryScreenAction) -> Unit,
    employees: List<Employee>,
    records: List<EmployeeClock>,
    filterState: ClockHistoryFilterState
) {
    // Remembered at the top level, not inside the list branch, so the scroll position survives
    // recompositions and the switch to the loading spinner and back, as long as this screen stays
    // in composition.
    val lazyListState = rememberLazyListState()

    // Dismissing sends ToggleFilterDialog, which relies on the toggle flipping isFilterDialogOpen
    // back to false. Apply sends only UpdateFilters, so whether the dialog closes after apply is
    // up to how that action is handled.
    if (state.isFilterDialogOpen) {
        ClockHistoryFilterDialog(
            filterState = filterState,
            availableEmployees = employees,
            onDismiss = { onAction(ClockHistoryScreenAction.ToggleFilterDialog) },
            onApply = { onAction(ClockHistoryScreenAction.UpdateFilters(it)) }
        )
    }

    // Correction flow: PIN entry, then the state picker dialog, which only
    // exists when both the edit target and the picker are set.
    PinEntrySheet(
        isOpen = state.isPinEntryOpen,
        onDismiss = { onAction(ClockHistoryScreenAction.DismissEdit) },
        onPinEntryCompleted = { pin -> onAction(ClockHistoryScreenAction.PinEntered(pin)) }
    )
    // The picker is drawn only when editTarget is non-null and isPickerOpen is true; otherwise the
    // chain yields null and nothing is drawn. For example, the subtitle reads "Alex Sample, "
    // followed by the timestamp in the locale's MEDIUM date-time style. Dismissing here and
    // dismissing the PIN sheet both send DismissEdit.
    state.editTarget
        ?.takeIf { state.isPickerOpen }
        ?.let { target ->
            ChangeClockStateDialog(
                subtitle = "${target.employeeFirstName} ${target.employeeLastName}, " +
                    target.timestamp.format(
                        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                    ),
                selectedState = state.selectedState,
                isSaveEnabled = state.isSaveEnabled,
                onSelect = { onAction(ClockHistoryScreenAction.SelectState(it)) },
                onSave = { onAction(ClockHistoryScreenAction.SaveEdit) },
                onDismiss = { onAction(ClockHistoryScreenAction.DismissEdit) }
            )
        }

    // The top bar carries a single filter button, which toggles the same flag the dialog's dismiss
    // uses.
    RCScaffold(
        title = stringResource(R.string.clock_history_screen_title),
        onNavigateBack = onNavigateBack,
        actions = {
            IconButton(
                onClick = { onAction(ClockHistoryScreenAction.ToggleFilterDialog) },
                colors = IconButtonDefaults.iconButtonColors().copy(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Icon(
                    imageVector = Filter,
                    contentDescription = null
                )
            }
        },
        contentContainerStyle = ContentContainerStyle.FixedColumn
    ) {
        // While loading, the list is replaced by a centred spinner and a loading label, so records
        // are not drawn at all in this state.
        if (state.isLoading) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.size(Spacing.medium))
                Text(stringResource(R.string.loading), style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // spacedBy adds a medium gap between every pair of items, including the spacer items,
            // so the top gap is small plus medium and the bottom gap is medium plus large.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(Spacing.medium)
            ) {
                item { Spacer(modifier = Modifier.size(Spacing.small)) }

                // Items are addressed only by position, with no keys. The onEdit lambda reads
                // records[index] from the list passed to this composition, so StartEdit carries
                // whatever record sits at that index.
                items(records.size) { index ->
                    EmployeeClockListItem(
                        record = records[index],
                        showSeconds = state.showSeconds,
                        canEdit = state.canEditClockState,
                        onEdit = { onAction(ClockHistoryScreenAction.StartEdit(records[index])) },
                    )
                }

                item { Spacer(modifier = Modifier.size(Spacing.large)) }
            }
        }
    }
}

/**
 * Draws one history row. canEdit defaults to false and onEdit to a no-op, so a row built with only
 * a record and showSeconds, as in the previews, is read-only.
 */
@Composable
private fun EmployeeClockListItem(
    record: EmployeeClock,
    showSeconds: Boolean,
    canEdit: Boolean = false,
    onEdit: () -> Unit = {}
) {
    // The when is used as an expression with no else branch, so it must cover every ClockMode.
    // Adding a mode requires a new branch here.
    val description = when (record.mode) {
        // In time attendance mode the description is just the localized label of the current
        // direction.
        ClockMode.TimeAttendance -> stringResource(record.direction.labelRes())
        ClockMode.JobCosting -> {
            // Both lookup descriptions are joined with a comma for every job costing row, e.g.
            // "Block A, Pruning".
            val lookups = "${record.lookup1Description}, ${record.lookup2Description}"
            // These texts are built from fixed strings, not resources. For example, a Mark record
            // with the lookups above reads "Job complete / Block A, Pruning", and any direction
            // not listed shows only the lookups.
            when (record.direction) {
                ClockDirection.In -> "Clocked In / $lookups"
                ClockDirection.Out -> "Clocked Out / $lookups"
                ClockDirection.Mark -> "Job complete / $lookups"
                else -> lookups
            }
        }
        // The word is singular unless the quantity is strictly above 1.0. So 1.0 and 0.0 give
        // "unit" and 2.5 gives "units", after the number has been formatted by formatAsUnits.
        ClockMode.Piecework ->
            "${record.quantity.formatAsUnits()} ${if (record.quantity > 1.0) "units" else "unit"} / " +
                "${record.lookup1Description}, ${record.lookup2Description}"
        // Weighing adds no unit word of its own; any unit comes only from formatAsWeight.
        ClockMode.Weighing ->
            "${record.quantity.formatAsWeight()} / ${record.lookup1Description}, ${record.lookup2Description}"
    }

    // The click handler is attached only when canEdit is true. Its onClick is empty, so a tap does
    // nothing and only a long press calls onEdit. A long press works for any record, while the
    // edit button below also needs isLocal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // A long press opens the edit flow
            .then(
                if (canEdit) Modifier.combinedClickable(onClick = {}, onLongClick = onEdit)
                else Modifier
            )
            .padding(horizontal = Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A rounded tile on the surface colour that holds the icon for the record's mode.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.surface)
                .padding(Spacing.medium)
        ) {
            Icon(
                imageVector = record.mode.getIcon(),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
        // weight(1f) lets the text column take all the width left between the icon tile and the
        // optional edit button.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall)
        ) {
            Text(
                text = "${record.employeeFirstName} ${record.employeeLastName}",
                style = MaterialTheme.typography.labelLarge
            )
            Text(text = description, style = MaterialTheme.typography.bodySmall)
            // originalDirection is a plain string that is non-null only for a corrected record; it
            // is mapped to a ClockDirection so that it gets the same label resource as the current
            // direction.
            record.originalDirection?.let { original ->
                val originalLabel = stringResource(original.toOriginalDirection().labelRes())
                // In time attendance mode the description line already shows the current
                // direction's label, so only the original is named. Other modes name both the
                // original and the new direction.
                Text(
                    text = if (record.mode == ClockMode.TimeAttendance) {
                        stringResource(R.string.clock_state_original, originalLabel)
                    } else {
                        stringResource(
                            R.string.clock_state_original_and_new,
                            originalLabel,
                            stringResource(record.direction.labelRes())
                        )
                    },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A refusal reason, when present, is shown in the error colour. Any reason string that
            // is not recognized falls back to the generic refusal message.
            record.editRefusalReason?.let { reason ->
                Text(
                    text = stringResource(reason.toRefusalTextRes()),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Footer row: status chips on the left, and the weighted spacer pushes the relative
            // timestamp to the far end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SyncIndicator(record.isSynced)
                SourceIndicator(record.isLocal)
                // The edited badge follows the same non-null originalDirection test as the
                // correction note above, so the two always appear together.
                if (record.originalDirection != null) {
                    EditedBadge()
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = record.timestamp.toRelativeDateTimeString(showSeconds),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // The edit button needs both the screen-wide permission and a record from this device. It
        // has a fixed 48dp size so it stays easy to tap next to the text.
        if (canEdit && record.isLocal) {
            IconButton(
                onClick = onEdit,
                modifier = Modifier.size(48.dp)
            ) {
                Icon(imageVector = Edit, contentDescription = null)
            }
        }
    }
}

/**
 * A synced record shows a check on a neutral container. An unsynced record shows the sync icon in
 * the primary colours, so pending records stand out in the list.
 */
@Composable
fun SyncIndicator(isSynced: Boolean) {
    val container = if (isSynced) MaterialTheme.colorScheme.surfaceContainerHigh
    else MaterialTheme.colorScheme.primary
    val color = if (isSynced) MaterialTheme.colorScheme.onSurface
    else MaterialTheme.colorScheme.onPrimary
    val icon = if (isSynced) Check else Sync
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(container)
            .padding(Spacing.extraSmall),
        contentAlignment = Alignment.TopStart
    ) {
        // The icon is fixed at 12dp so the round chip stays small next to the text chips in the
        // footer row.
        Icon(imageVector = icon, modifier = Modifier.size(12.dp), contentDescription = null, tint = color)
    }
}

/**
 * A pill-shaped label: records from this device get the primary container colours, and records
 * from another device get the neutral container that the edited badge also uses.
 */
@Composable
fun SourceIndicator(isLocal: Boolean) {
    val description = if (isLocal) stringResource(R.string.source_this_device)
    else stringResource(R.string.source_other_device)

    val container = if (isLocal) MaterialTheme.colorScheme.primaryContainer
    else MaterialTheme.colorScheme.surfaceContainerHigh
    val color = if (isLocal) MaterialTheme.colorScheme.onPrimaryContainer
    else MaterialTheme.colorScheme.onSurface

    Text(
        text = description,
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(container)
            .padding(horizontal = Spacing.small, vertical = Spacing.extraSmall),
        color = color,
        style = MaterialTheme.typography.labelSmall
    )
}

// Badge shown on a record whose clock state has been corrected.
@Composable
private fun EditedBadge() {
    // Same pill shape, padding and neutral colours as the other-device source chip, so the footer
    // chips line up visually.
    Text(
        text = stringResource(R.string.clock_state_edited_badge),
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = Spacing.small, vertical = Spacing.extraSmall),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.labelSmall
    )
}

// Anything other than "in" or "out" maps to Mark.
private fun String.toOriginalDirection(): ClockDirection = when (this) {
    "in" -> ClockDirection.In
    "out" -> ClockDirection.Out
    else -> ClockDirection.Mark
}

// Maps the stored refusal reason to its message resource.
private fun String.toRefusalTextRes(): Int = when (this) {
    "PayPeriodNotOpen" -> R.string.clock_state_edit_refused_pay_period
    "DifferentDevice" -> R.string.clock_state_edit_refused_other_device
    else -> R.string.clock_state_edit_refused
}

/**
 * Covers both ends of the row states: the first record is synced, local and unedited. The second
 * is unsynced, from another device and corrected from "in", so it shows the correction note, the
 * edited badge and the highlighted sync chip.
 */
@Preview
@Composable
private fun ClockHistoryScreenPreview() {
    // Every preview wraps its content in the app theme, because the rows read colours and
    // typography from MaterialTheme.
    RemoteClockingTheme {
        ClockHistoryScreen(
            onNavigateBack = {},
            state = ClockHistoryScreenState(),
            onAction = {},
            employees = emptyList(),
            records = listOf(
                EmployeeClock(
                    employeeId = "1", employeeNumber = "1", employeeTimeId = "1", id = 1L,
                    employeeFirstName = "Alex",
                    employeeLastName = "Sample",
                    timestamp = ZonedDateTime.now(),
                    mode = ClockMode.TimeAttendance,
                    direction = ClockDirection.In,
                    quantity = 0.0,
                    lookup1Description = "",
                    lookup2Description = "",
                    isSynced = true,
                    isLocal = true,
                    originalDirection = null,
                    editRefusalReason = null
                ),
                EmployeeClock(
                    employeeId = "2", employeeNumber = "2", employeeTimeId = "2", id = 2L,
                    employeeFirstName = "Alex",
                    employeeLastName = "Sample",
                    timestamp = ZonedDateTime.now(),
                    mode = ClockMode.TimeAttendance,
                    direction = ClockDirection.Out,
                    quantity = 0.0,
                    lookup1Description = "",
                    lookup2Description = "",
                    isSynced = false,
                    isLocal = false,
                    originalDirection = "in",
                    editRefusalReason = null
                )
            ),
            filterState = ClockHistoryFilterState()
        )
    }
}

/**
 * With isLoading set, the spinner branch is drawn, and the empty record list is never reached.
 */
@Preview
@Composable
private fun ClockHistoryLoadingScreenPreview() {
    RemoteClockingTheme {
        ClockHistoryScreen(
            onNavigateBack = {},
            state = ClockHistoryScreenState(isLoading = true),
            onAction = {},
            employees = emptyList(),
            records = emptyList(),
            filterState = ClockHistoryFilterState()
        )
    }
}

/**
 * A time attendance row with direction In, so its description is the localized label for that
 * direction.
 */
@Preview
@Composable
private fun EmployeeClockListItemTimeAttendancePreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "11", employeeNumber = "11", employeeTimeId = "11", id = 11L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.TimeAttendance,
                direction = ClockDirection.In,
                quantity = 0.0,
                lookup1Description = "",
                lookup2Description = "",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}

/**
 * A quantity of 12.0 is above 1.0, so the description uses the plural "units" after the formatted
 * number.
 */
@Preview
@Composable
private fun EmployeeClockListItemPieceworkPreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "12", employeeNumber = "12", employeeTimeId = "12", id = 12L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.Piecework,
                direction = ClockDirection.Mark,
                quantity = 12.0,
                lookup1Description = "Block A",
                lookup2Description = "Picking",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}

/**
 * A fractional quantity, 2.5, shows how formatAsUnits renders decimals and still takes the plural
 * word.
 */
@Preview
@Composable
private fun EmployeeClockListItemPieceworkWithDecimalsPreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "13", employeeNumber = "13", employeeTimeId = "13", id = 13L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.Piecework,
                direction = ClockDirection.Mark,
                quantity = 2.5,
                lookup1Description = "Block A",
                lookup2Description = "Picking",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}

/**
 * A whole weight, 14.0, formatted by formatAsWeight with no unit word added by the row.
 */
@Preview
@Composable
private fun EmployeeClockListItemWeighingPreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "14", employeeNumber = "14", employeeTimeId = "14", id = 14L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.Weighing,
                direction = ClockDirection.Mark,
                quantity = 14.0,
                lookup1Description = "Block A",
                lookup2Description = "Picking",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}

/**
 * A weight with two decimals, 14.35, to check how formatAsWeight handles fractional values.
 */
@Preview
@Composable
private fun EmployeeClockListItemWeighingWithDecimalsPreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "15", employeeNumber = "15", employeeTimeId = "15", id = 15L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.Weighing,
                direction = ClockDirection.Mark,
                quantity = 14.35,
                lookup1Description = "Block A",
                lookup2Description = "Picking",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}

/**
 * A job costing row with direction Mark, which renders as "Job complete / Block A, Pruning".
 */
@Preview
@Composable
private fun EmployeeClockListItemJobCostingPreview() {
    RemoteClockingTheme {
        EmployeeClockListItem(
            record = EmployeeClock(
                employeeId = "16", employeeNumber = "16", employeeTimeId = "16", id = 16L,
                employeeFirstName = "Alex",
                employeeLastName = "Sample",
                timestamp = ZonedDateTime.now(),
                mode = ClockMode.JobCosting,
                direction = ClockDirection.Mark,
                quantity = 0.0,
                lookup1Description = "Block A",
                lookup2Description = "Pruning",
                isSynced = true,
                isLocal = true,
                originalDirection = null,
                editRefusalReason = null
            ),
            showSeconds = false
        )
    }
}
