/*
 * Shows a labelled lookup value as a tappable row and opens a modal bottom sheet to pick another
 * value, with a search field and an optional supervisor PIN prompt before the sheet opens.
 * LookupSelector holds all the sheet, search and PIN state. Search text is kept locally and also
 * sent to the caller, which supplies the list to show through availableValues. A tap goes through
 * requestOpen, then to either PinEntrySheet or openSheetAction. Picking an item or dismissing runs
 * a coroutine that hides the sheet, waits for the hide animation, and then clears the open flag,
 * the search text and the in-progress flag. SelectLookupSheetContent draws the sheet's header and
 * a loading, empty or list state; the previews feed it fixed sample lookups.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SearchBar
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSearchBarState
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.bottomShadow
import com.quavalia.core.presentation.designsystem.Search
import com.quavalia.core.presentation.ui.PinEntrySheet
import com.quavalia.feature.home.presentation.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The selected value belongs to the caller: currentValue only changes when the caller reacts to
 * onValueChange or onAutoSelect. Sheet, search and PIN state live here in remembered state.
 */
@Suppress("LongParameterList", "CyclomaticComplexMethod")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LookupSelector(
    leadingWidth: Dp = 100.dp,
    label: String,
    currentValue: Lookup?,
    onSearchValueChanged: (String) -> Unit,
    availableValues: List<Lookup>,
    isLoading: Boolean = false,
    onValueChange: (Lookup) -> Unit,
    onAutoSelect: (Lookup) -> Unit,
    isLocked: Boolean = false,
    supervisorPin: String = "",
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes show() expand the sheet fully, so it never stops half open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Decides whether ModalBottomSheet is composed at all. It is set before show() and cleared
    // only after the hide animation ends, so the sheet can animate out before it leaves
    // composition.
    val sheetOpen = remember { mutableStateOf(false) }
    val searchValue = remember { mutableStateOf("") }
    // True while the supervisor PIN prompt is on screen (locked-tile flow only).
    val pinPromptOpen = remember { mutableStateOf(false) }
    // Guard for rapid double taps. Stops a fast second tap queueing a duplicate
    // PIN prompt/openSheet() while the first selection is still in flight.
    val selectionInProgress = remember { mutableStateOf(false) }
    // Defensive: never lock a tile without a PIN to clear it.
    val effectiveLock = isLocked && supervisorPin.isNotEmpty()

    // Auto-select the first value when the current one is not among the available values
    LaunchedEffect(availableValues, currentValue, searchValue.value) {
        // An empty list does nothing, so a null currentValue stays null until values arrive.
        // Auto-select is also skipped while search text is present. If the caller filters
        // availableValues by that text, typing "Pa" would shrink the list to [Packing], and
        // without this check Packing would replace the chosen value.
        if (availableValues.isNotEmpty() && searchValue.value.isEmpty()) {
            // if current value is in available values, do not change
            if (currentValue != null && availableValues.any { it.isSameEntry(currentValue) }) {
                return@LaunchedEffect
            }
            // Worked case: the values are [Packing, Picking, Sorting] and currentValue is null or
            // matches none of them by isSameEntry, so onAutoSelect(Packing) runs. The effect runs
            // again whenever the list, the current value or the search text changes.
            onAutoSelect(availableValues[0])
        }
    }

    // It is remembered so the lambda keeps the same identity across recompositions. The local
    // search is reset before show(), so the field opens empty; the caller's search was already
    // cleared when the sheet last closed.
    val openSheetAction: () -> Unit = remember(scope, sheetState) {
        {
            scope.launch {
                searchValue.value = ""
                sheetOpen.value = true
                sheetState.show()
            }
        }
    }

    // The order matters. The keyboard is hidden and the caller's search cleared before the hide
    // animation. snapshotFlow then suspends until the sheet state reports Hidden. Only after that
    // does sheetOpen become false and remove the sheet. selectionInProgress is cleared last, so
    // row taps stay ignored until the sheet is fully gone.
    val onDismissAction: () -> Unit = remember(scope, keyboardController, sheetState, onSearchValueChanged) {
        {
            scope.launch {
                keyboardController?.hide()
                onSearchValueChanged("")
                sheetState.hide()
                // wait until the animation is complete to close the sheet
                snapshotFlow { sheetState.currentValue != SheetValue.Hidden }.first { !it }
                sheetOpen.value = false
                searchValue.value = ""
                selectionInProgress.value = false
            }
        }
    }

    // It runs the same close sequence as onDismissAction, but reports the item through
    // onValueChange first, so the caller updates currentValue before the sheet starts hiding.
    val onItemSelected: (Lookup) -> Unit =
        remember(scope, keyboardController, onValueChange, sheetState, onSearchValueChanged) {
            { item ->
                scope.launch {
                    keyboardController?.hide()
                    onValueChange(item)
                    onSearchValueChanged("")
                    sheetState.hide()
                    // wait until the animation is complete to close the sheet
                    snapshotFlow { sheetState.currentValue != SheetValue.Hidden }.first { !it }
                    sheetOpen.value = false
                    searchValue.value = ""
                    selectionInProgress.value = false
                }
            }
        }

    // Ignores taps while a selection is under way; a locked tile asks for the PIN first.
    val requestOpen: () -> Unit = remember(effectiveLock, openSheetAction) {
        {
            // Once set, the flag stays true while the PIN prompt or the sheet is open. It is
            // cleared when the PIN prompt is dismissed, when a wrong PIN is entered, or at the end
            // of either close coroutine.
            if (!selectionInProgress.value) {
                selectionInProgress.value = true
                // effectiveLock is a key of this remember, so a change to isLocked or
                // supervisorPin rebuilds the lambda with the new lock state.
                if (effectiveLock) {
                    pinPromptOpen.value = true
                } else {
                    openSheetAction()
                }
            }
        }
    }

    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .background(colorScheme.surfaceColorAtElevation(16.dp))
            .clickable { requestOpen() },
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(leadingWidth)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                .padding(Spacing.medium),
        ) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
            )
        }
        // The fallback text shows when the caller has no current value, for example before
        // auto-select has found any values.
        Text(
            text = currentValue?.description ?: "None Selected",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    // onDismissRequest fires on a swipe down or a scrim tap and runs the same close sequence as a
    // selection, minus onValueChange.
    if (sheetOpen.value) {
        ModalBottomSheet(
            onDismissRequest = {
                onDismissAction()
            },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // Search edits update the local field and are forwarded to the caller. Committing the
            // search only hides the keyboard and does no filtering here.
            SelectLookupSheetContent(
                label = label,
                isLoading = isLoading,
                searchValue = searchValue.value,
                onSearchValueChanged = {
                    searchValue.value = it
                    onSearchValueChanged(it)
                },
                onSearchCommited = {
                    keyboardController?.hide()
                },
                currentValue = currentValue,
                values = availableValues,
                onValueChange = onItemSelected,
            )
        }
    }

    // The prompt is always composed, and isOpen decides whether it shows. The entered PIN must
    // exactly equal supervisorPin. A match opens the sheet and leaves selectionInProgress true. A
    // mismatch clears the flag and shows a short toast, so the row can be tapped again.
    PinEntrySheet(
        isOpen = pinPromptOpen.value,
        onDismiss = {
            pinPromptOpen.value = false
            selectionInProgress.value = false
        },
        onPinEntryCompleted = { entered ->
            pinPromptOpen.value = false
            if (entered == supervisorPin) {
                openSheetAction()
            } else {
                selectionInProgress.value = false
                Toast.makeText(
                    context,
                    context.getString(R.string.lookup_supervisor_pin_incorrect),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
    )
}

/**
 * The SearchBar is used only as an input field. expanded is fixed at false and onExpandedChange
 * ignores requests, so it never opens its own results view; the matches appear in the list below
 * the header.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LookupSelectorHeader(
    label: String,
    searchValue: String,
    onSearchValueChanged: (String) -> Unit,
    onSearchCommited: () -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bottomShadow(32.dp)
            .background(TopAppBarDefaults.topAppBarColors().containerColor)
            .padding(horizontal = Spacing.medium)
            .padding(bottom = Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )

        SearchBar(
            state = rememberSearchBarState(),
            inputField = {
                SearchBarDefaults.InputField(
                    query = searchValue,
                    onQueryChange = {
                        onSearchValueChanged(it)
                    },
                    onSearch = {
                        keyboardController?.hide()
                        onSearchCommited()
                    },
                    expanded = false,
                    onExpandedChange = {},
                    placeholder = { Text("Search") },
                    leadingIcon = { Icon(Search, contentDescription = null) },
                    trailingIcon = {
                        if (searchValue.isNotEmpty()) {
                            // The clear button only appears when there is text. It goes through
                            // onSearchValueChanged, so both the local field and the caller's
                            // search reset.
                            IconButton(onClick = { onSearchValueChanged("") }) {
                                Icon(painter = painterResource(id = R.drawable.cancel), contentDescription = null)
                            }
                        }
                    },
                )
            },
        )
    }
}

/**
 * The header stays at the top. The weighted box fills the remaining height, so the loading, empty
 * and list states are centred below the search bar.
 */
@Suppress("LongParameterList")
@Composable
internal fun SelectLookupSheetContent(
    label: String,
    isLoading: Boolean,
    searchValue: String,
    onSearchValueChanged: (String) -> Unit,
    onSearchCommited: () -> Unit,
    currentValue: Lookup?,
    values: List<Lookup>,
    onValueChange: (Lookup) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LookupSelectorHeader(label, searchValue, onSearchValueChanged, onSearchCommited)

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Loading wins over values, so the spinner shows even when a non-empty list is passed.
            // An empty list shows NoItems, which also covers a search that matches nothing.
            when {
                isLoading -> LoadingItems()
                values.isEmpty() -> NoItems()
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // The key is the id, or the code when the id is empty. LazyColumn needs
                        // unique keys, so no two entries in one list may produce the same key.
                        // Stable keys keep each row tied to its entry as the list changes.
                        items(values, key = { it.id.ifEmpty { it.code } }) { lookup ->
                            LookupListItem(
                                item = lookup,
                                isSelected = currentValue?.isSameEntry(lookup) == true,
                                onClick = { onValueChange(lookup) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The placeholder shown while isLoading is true: a spinner and a message, centred in the space
 * below the header.
 */
@Composable
private fun LoadingItems() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.size(Spacing.medium))
        Text(stringResource(R.string.loading_lookups))
    }
}

/**
 * The placeholder shown when the values list is empty and nothing is loading.
 */
@Composable
private fun NoItems() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Search,
            contentDescription = null,
            modifier = Modifier.size(Spacing.extraLarge),
        )
        Spacer(Modifier.size(Spacing.medium))
        Text(stringResource(R.string.no_lookups_configured))
    }
}

/**
 * The row click and the radio button both call onClick, so tapping either one selects the entry.
 */
@Composable
internal fun LookupListItem(
    item: Lookup,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .padding(Spacing.small)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = isSelected,
            onClick = onClick,
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.description,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
            // The code is a second line under the description, dimmed to 70% alpha.
            Text(
                text = item.code,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Renders the collapsed row only, with isLocked left at false, so no PIN is involved.
 */
@PreviewScreenSizes
@Composable
private fun LookupSelectorPreview() {
    RemoteClockingTheme {
        LookupSelector(
            label = "Team",
            currentValue = PreviewLookups.selected,
            onSearchValueChanged = {},
            availableValues = PreviewLookups.lookups,
            onValueChange = {},
            onAutoSelect = {},
        )
    }
}

@PreviewScreenSizes
@Composable
private fun SelectLookupSheetContentPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Team",
            isLoading = false,
            searchValue = "",
            onSearchValueChanged = {},
            onSearchCommited = {},
            currentValue = PreviewLookups.selected,
            values = PreviewLookups.lookups,
            onValueChange = {},
        )
    }
}

/**
 * The list is non-empty here to show that isLoading still takes priority and the spinner is shown.
 */
@PreviewScreenSizes
@Composable
private fun SelectLookupLoadingSheetContentPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Team",
            isLoading = true,
            searchValue = "",
            onSearchValueChanged = {},
            onSearchCommited = {},
            currentValue = PreviewLookups.selected,
            values = PreviewLookups.lookups,
            onValueChange = {},
        )
    }
}

/**
 * Passes a null currentValue with the empty list, so no radio button could be selected anyway and
 * the NoItems state shows.
 */
@PreviewScreenSizes
@Composable
private fun SelectLookupEmptySheetContentPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Team",
            isLoading = false,
            searchValue = "",
            onSearchValueChanged = {},
            onSearchCommited = {},
            currentValue = null,
            values = PreviewLookups.empty,
            onValueChange = {},
        )
    }
}

/** Lookups for the previews: a short list, the selected entry from it, and an empty list. */
private object PreviewLookups {
    /**
     * Builds three sample entries from the descriptions, using index + 1 for the string fields, so
     * the values are "1", "2" and "3".
     */
    val lookups = listOf("Packing", "Picking", "Sorting").mapIndexed { index, description ->
        Lookup(description, "${index + 1}", LookupCategory.Lookup1, "${index + 1}", null, null)
    }
    /**
     * The first sample entry, Packing, so the previews show it as both the row value and the
     * checked list item.
     */
    val selected = lookups.first()
    val empty = emptyList<Lookup>()
}
