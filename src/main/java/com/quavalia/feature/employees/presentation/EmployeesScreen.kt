/*
 * Shows a searchable list of employees, with a spinner while loading and a message when nothing
 * matches. Entries come from card scan or face identification. EmployeesScreenRoot connects the
 * view model's state, result and face-photo flows and its one-shot events to the stateless
 * EmployeesScreen. EmployeesScreen turns each user input into an EmployeesScreenAction sent
 * through the suspending onAction. Camera frames go from the face dialog straight to
 * onIdentifyFrame, not through onAction. Each row pairs an Employee with an optional photo, found
 * in employeeFaces by the employee's id.
 */
package com.quavalia.feature.employees.presentation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SearchBar
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.ContentContainerStyle
import com.quavalia.core.presentation.designsystem.components.FaceVerificationDialog
import com.quavalia.core.presentation.designsystem.components.RCScaffold
import com.quavalia.core.presentation.designsystem.Person
import com.quavalia.core.presentation.designsystem.Search
import com.quavalia.core.presentation.ui.ObserveAsEvents
import com.quavalia.feature.employees.presentation.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.receiveAsFlow
import org.koin.compose.viewmodel.koinViewModel

/**
 * Only this composable touches the view model. Navigation comes from the caller's callbacks,
 * either directly or through view model events, and everything below it receives plain values and
 * lambdas.
 */
@Composable
fun EmployeesScreenRoot(
    onNavigateBack: () -> Unit,
    onNavigateToDetails: (String) -> Unit,
    onNavigateToCardScan: () -> Unit,
    viewModel: EmployeesScreenViewModel = koinViewModel(),
) {
    // The view model's channel is read as a flow, so each event is handled once even across
    // recompositions. A face match navigates to details the same way a tapped row does, using the
    // matched employee's id.
    ObserveAsEvents(viewModel.channel.receiveAsFlow()) { event ->
        when (event) {
            is EmployeesScreenEvent.EmployeeIdentifiedByFace -> {
                // Navigation uses only the id, so the details screen must load the employee
                // itself.
                onNavigateToDetails(event.employee.id)
            }
        }
    }

    // collectAsState makes the screen recompose whenever the view model publishes a new result
    // list or a new map of face bitmaps.
    val searchResults by viewModel.results.collectAsState()
    val employeeFaces by viewModel.employeeFaces.collectAsState()

    // The action lambda intercepts OpenCardScan to navigate, then still forwards every action,
    // including OpenCardScan, to the view model.
    EmployeesScreen(
        onNavigateBack = onNavigateBack,
        onNavigateToDetails = onNavigateToDetails,
        state = viewModel.state,
        onAction = { action ->
            if (action == EmployeesScreenAction.OpenCardScan) {
                // Navigation runs before viewModel.onAction, so leaving the screen does not wait
                // for the view model's suspending handler.
                onNavigateToCardScan()
            }
            viewModel.onAction(action)
        },
        onIdentifyFrame = viewModel::offerIdentifyFrame,
        results = searchResults,
        employeeFaces = employeeFaces,
    )
}

/**
 * Takes everything as parameters, with no view model, so the previews can drive it with fixed
 * state. Because onAction is suspending, every UI callback below launches it in the composition's
 * coroutine scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EmployeesScreen(
    onNavigateBack: () -> Unit,
    onNavigateToDetails: (String) -> Unit,
    state: EmployeesScreenState,
    onAction: suspend (EmployeesScreenAction) -> Unit,
    // Without a handler, frames are only released
    onIdentifyFrame: (faceImage: Bitmap) -> Unit = { frame ->
        if (!frame.isRecycled) {
            // The isRecycled check skips frames that were already released, so a frame is not
            // recycled twice.
            frame.recycle()
        }
    },
    results: List<Employee>,
    employeeFaces: Map<String, Bitmap>,
) {
    // In an IDE preview this is true, and the window lookup below is skipped.
    val isPreview = LocalInspectionMode.current
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when EmployeesScreen leaves the
    // composition, including any onAction still suspended.
    val coroutineScope = rememberCoroutineScope()
    // No activity window is available in previews
    val window = remember { if (isPreview) null else (context as ComponentActivity).window }
    // This remember has no key, so the window lookup above runs once per composition and is not
    // repeated on recomposition.
    val searchBarState = rememberSearchBarState()
    // Kept locally so the field updates immediately. The view model receives each change through
    // OnSearchValueChanged.
    var currentSearchText by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The list state is remembered at screen level, not inside the LazyColumn. The scroll position
    // therefore survives when the list is swapped out for the loading or empty view and shown
    // again.
    val listState = rememberLazyListState()

    // The dialog is always composed and opens or closes through state.isFaceIdentifyDialogOpen.
    // Camera direction, flash, exposure and freeze all come from state. The flip, flash and
    // dismiss buttons only send actions and wait for the view model to update state.
    FaceVerificationDialog(
        window = window,
        open = state.isFaceIdentifyDialogOpen,
        cameraDirection = state.cameraDirection,
        faceVerificationFrameAssessmentResult = state.frameAssessmentResult,
        exposure = state.faceExposure,
        freezeCamera = state.faceFreezeCamera,
        onFlipCameraDirection = { coroutineScope.launch { onAction(EmployeesScreenAction.ToggleCameraDirection) } },
        onDismiss = { coroutineScope.launch { onAction(EmployeesScreenAction.CancelFaceIdentify) } },
        flashEnabled = state.flashEnabled,
        onToggleFlash = { coroutineScope.launch { onAction(EmployeesScreenAction.ToggleFlash) } },
        onProcessFrame = onIdentifyFrame,
    )

    // FixedColumn content is placed under a top bar that holds the two action buttons and the
    // search field.
    RCScaffold(
        title = stringResource(R.string.employees_screen_title),
        onNavigateBack = onNavigateBack,

        actions = {
            IconButton(
                onClick = { coroutineScope.launch { onAction(EmployeesScreenAction.OpenCardScan) } },
                colors = IconButtonDefaults.iconButtonColors().copy(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                // This button sends OpenCardScan. EmployeesScreenRoot intercepts that action to
                // open the card scan screen.
                Icon(
                    imageVector = Icons.Default.Badge,
                    contentDescription = null,
                )
            }
            if (state.biometricsEnabled) {
                // The face identification button exists only while state.biometricsEnabled is
                // true. Otherwise the only entry point is card scan.
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            onAction(EmployeesScreenAction.StartFaceIdentify)
                        }
                    },
                    colors = IconButtonDefaults.iconButtonColors().copy(
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    // StartFaceIdentify is expected to make the view model open the dialog above
                    // through state.isFaceIdentifyDialogOpen.
                    Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = null,
                    )
                }
            }
        },

        contentContainerStyle = ContentContainerStyle.FixedColumn,

        additionalTopBarContent = {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(bottom = Spacing.medium)
                    .padding(horizontal = Spacing.medium),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // expanded is fixed at false and onExpandedChange ignores changes, so the search
                // bar never opens its own overlay. Matches appear in the main list under the top
                // bar.
                SearchBar(
                    state = searchBarState,
                    inputField = {
                        SearchBarDefaults.InputField(
                            query = currentSearchText,
                            onQueryChange = { query ->
                                // The field text is set at once, so the typed text shows even
                                // while onAction is suspended.
                                currentSearchText = query
                                coroutineScope.launch {
                                    // Each keystroke launches its own coroutine. If onAction
                                    // suspends, several queries can be in flight at once.
                                    onAction(EmployeesScreenAction.OnSearchValueChanged(query))
                                }
                            },
                            onSearch = {
                                coroutineScope.launch {
                                    // Only hides the keyboard. No action is sent, because
                                    // OnSearchValueChanged already ran for every keystroke.
                                    keyboardController?.hide()
                                }
                            },
                            expanded = false,
                            onExpandedChange = {},
                            placeholder = { Text("Search") },
                            leadingIcon = {
                                Icon(
                                    imageVector = Icons.Default.Search,
                                    contentDescription = null,
                                )
                            },
                            trailingIcon = {
                                if (currentSearchText.isNotEmpty()) {
                                    // Shown only while there is text. The field is cleared right
                                    // away, and an empty query is then sent in a coroutine.
                                    IconButton(
                                        onClick = {
                                            currentSearchText = ""
                                            coroutineScope.launch {
                                                // An empty query is sent explicitly so the view
                                                // model can widen the filter back out. Clearing the
                                                // local text alone would leave the filtered results
                                                // unchanged.
                                                onAction(EmployeesScreenAction.OnSearchValueChanged(""))
                                            }
                                        },
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Clear,
                                            contentDescription = null,
                                        )
                                    }
                                }
                            },
                        )
                    },
                )
            }
        },

        content = {
            if (state.isLoading) {
                // Loading takes precedence. While state.isLoading is true, the spinner shows even
                // if results already holds entries.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.size(Spacing.medium))
                    Text(
                        text = stringResource(R.string.loading),
                        textAlign = TextAlign.Center,
                    )
                }
            } else if (results.isEmpty()) {
                // The same message covers both a list that is empty after loading and a query that
                // matches no one.
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        imageVector = Search,
                        modifier = Modifier.size(32.dp),
                        contentDescription = null,
                    )
                    Spacer(Modifier.size(Spacing.medium))
                    Text(
                        text = stringResource(R.string.no_records_found_matching_your_filters),
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // Results are shown only when not loading and the list is non-empty.
                LazyColumn(
                    modifier = Modifier.fillMaxHeight(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                ) {
                    // spacedBy puts Spacing.medium only between items. This empty leading item
                    // adds one such gap above the first employee, and the matching trailing item
                    // adds one below the last.
                    item {
                        Spacer(Modifier)
                    }

                    // Items are built by index with no key, so a row is identified by its position
                    // in results. employeeFaces[result.id] returns null for an employee without a
                    // photo, and that row gets the placeholder icon.
                    items(results.size) { idx ->
                        results[idx].let { result ->
                            EmployeeListItem(
                                record = result,
                                faceBitmap = employeeFaces[result.id],
                                onClick = {
                                    keyboardController?.hide()
                                    coroutineScope.launch {
                                        // The keyboard is hidden and ViewDetail is launched, but
                                        // navigation happens at once without waiting for the
                                        // action to finish.
                                        onAction(EmployeesScreenAction.ViewDetail)
                                    }
                                    onNavigateToDetails(result.id)
                                },
                            )
                        }
                    }

                    item {
                        Spacer(Modifier)
                    }
                }
            }
        },
    )
}

/**
 * A photo or placeholder sits on the left, and a column on the right takes the remaining width
 * through weight(1f). The whole row is clickable, with horizontal padding inside the click area.
 */
@Composable
private fun EmployeeListItem(
    record: Employee,
    faceBitmap: Bitmap?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.medium)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a bitmap, a rounded tile with a padded Person icon stands in for the photo. Its
        // size comes from the icon plus Spacing.medium on every side, while a real photo is fixed
        // at 56.dp.
        if (faceBitmap == null) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .padding(Spacing.medium),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    imageVector = Person,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        } else {
            // ContentScale.Crop fills the 56.dp square and trims the overflow, so photos of any
            // aspect ratio keep the same footprint.
            Image(
                bitmap = faceBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(Spacing.small)),
                contentScale = ContentScale.Crop,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, employeeNumber 123 with first name "A" and last name "B" renders as
                // "123. A B".
                Text(
                    text = "${record.employeeNumber}. ${record.firstName} ${record.lastName}",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This row holds only the allowed or not allowed badge.
                AllowedIndicator(record.isAllowed)
            }
        }
    }
}

@Composable
private fun AllowedIndicator(isAllowed: Boolean) {
    // The text, background and text colour all switch on isAllowed. Allowed uses the primary
    // container colour pair, otherwise the neutral high surface colour and onSurface. The clip
    // radius Spacing.large rounds the short label into a pill.
    Text(
        text = if (isAllowed) stringResource(R.string.employee_status_allowed) else stringResource(R.string.employee_status_not_allowed),
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.large))
            .background(
                if (isAllowed) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceContainerHigh
                },
            )
            .padding(
                horizontal = Spacing.small,
                vertical = Spacing.extraSmall,
            ),
        color = if (isAllowed) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Each preview calls EmployeesScreen directly with fixed inputs and no-op callbacks. In the
 * previews, onIdentifyFrame keeps its default recycling handler.
 */
@Preview
@Composable
private fun EmployeesScreenNoResultsPreview() {
    RemoteClockingTheme {
        // With isLoading false and an empty result list, this preview shows the no-records
        // message.
        EmployeesScreen(
            onNavigateBack = {},
            onNavigateToDetails = {},
            state = EmployeesScreenState(
                isLoading = false,
            ),
            results = emptyList(),
            employeeFaces = mapOf(),
            onAction = {},
        )
    }
}

@Preview
@Composable
private fun EmployeesScreenLoadingPreview() {
    RemoteClockingTheme {
        // The results are empty here too, but isLoading true picks the spinner branch first.
        EmployeesScreen(
            onNavigateBack = {},
            onNavigateToDetails = {},
            state = EmployeesScreenState(
                isLoading = true,
            ),
            results = emptyList(),
            employeeFaces = mapOf(),
            onAction = {},
        )
    }
}

@Preview
@Composable
private fun EmployeesScreenWithResultsPreview() {
    val context = LocalContext.current
    RemoteClockingTheme {
        Surface {
            // The default EmployeesScreenState decides isLoading here, which in turn decides
            // whether the list or the spinner is shown.
            val state = EmployeesScreenState()
            // Only an employee whose id matches a key in employeeFaces shows the photo. The other
            // employee shows the placeholder icon.
            val results = listOf(
                Employee("", "", true, true, 123, "", "John", "Doe", "", "", ""),
                Employee("123", "", true, true, 123, "", "John", "Doe", "", "", ""),
            )
            // use closes the raw resource stream once BitmapFactory has decoded it.
            val keanu = context.resources.openRawResource(R.raw.keanu).use {
                BitmapFactory.decodeStream(it).asImageBitmap()
            }
            // The ImageBitmap is turned back into an Android Bitmap, because employeeFaces takes
            // Bitmap values.
            val employeeFaces = mapOf("" to keanu.asAndroidBitmap())
            EmployeesScreen(
                onNavigateBack = {},
                onNavigateToDetails = {},
                state = state,
                results = results,
                employeeFaces = employeeFaces,
                onAction = {},
            )
        }
    }
}

@Preview
@Composable
private fun EmployeeListItemPreview() {
    val context = LocalContext.current
    RemoteClockingTheme {
        Surface {
            // This preview shows one row on its own, with the photo branch of EmployeeListItem.
            val employee = Employee("", "", true, true, 123, "", "John", "Doe", "", "", "")
            val keanu = context.resources.openRawResource(R.raw.keanu).use {
                BitmapFactory.decodeStream(it).asImageBitmap()
            }
            EmployeeListItem(
                record = employee,
                faceBitmap = keanu.asAndroidBitmap(),
                onClick = {},
            )
        }
    }
}
