/*
 * Shows a tappable row with a label and the chosen Lookup's description, and opens a modal bottom
 * sheet that lists the available lookups as radio-button rows. LookupSelector owns all sheet
 * state: the open flag, the search mode and the search text. It passes that state and its
 * callbacks down to SelectLookupSheetContent, which switches between a plain header with a search
 * button and a focused search field. No filtering happens here: each search text change goes to
 * the caller through onSearchValueChanged, and the list shows whatever availableValues the caller
 * passes back. Closing the sheet, by dismissal or by picking an item, hides the keyboard, resets
 * search state and reports an empty search string.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.LookupList
import com.quavalia.feature.home.presentation.R
import kotlinx.coroutines.launch

/**
 * Holds no selection of its own: currentValue comes from the caller and a choice is only reported
 * through onValueChange, so the row changes only after the caller passes the new value back in.
 * leadingWidth fixes the width of the tinted label cell whatever the label's length.
 */
@Composable
fun LookupSelector(
    leadingWidth: Dp = 100.dp,
    label: String,
    hasItems: Boolean,
    currentValue: Lookup?,
    onSearchValueChanged: (String) -> Unit,
    availableValues: List<Lookup>,
    onValueChange: (Lookup) -> Unit
) {
    // The controller can be null, hence the safe calls on it in the helpers below.
    val keyboardController = LocalSoftwareKeyboardController.current
    val coroutineScope = rememberCoroutineScope()
    // skipPartiallyExpanded makes show() expand the sheet fully instead of stopping at a half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This flag decides whether ModalBottomSheet is composed at all, while sheetState drives its
    // animation; searchText keeps the field's text locally, apart from the caller's filtered list.
    var isLookupSheetOpen by remember { mutableStateOf(false) }
    var isInSearch by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }

    // show() suspends, so the flag is set only after that call returns.
    fun openSelectLookupSheet() {
        coroutineScope.launch {
            sheetState.show()
            isLookupSheetOpen = true
        }
    }

    // The keyboard is hidden first, then hide() suspends through the animation, and only then is
    // the flag cleared, so the sheet leaves composition after it has slid away. The final empty
    // search string tells the caller to clear its filter too.
    fun closeSelectLookupSheet() {
        coroutineScope.launch {
            keyboardController?.hide()
            sheetState.hide()
            isLookupSheetOpen = false
            isInSearch = false
            searchText = ""
            onSearchValueChanged("")
        }
    }

    // This is the same teardown as closing, except that onValueChange is reported before the hide
    // animation, so the caller receives the choice while the sheet is still moving.
    fun selectItem(lookup: Lookup) {
        coroutineScope.launch {
            keyboardController?.hide()
            onValueChange(lookup)
            sheetState.hide()
            isLookupSheetOpen = false
            isInSearch = false
            searchText = ""
            onSearchValueChanged("")
        }
    }

    // Preselects the first value when nothing has been chosen yet
    LaunchedEffect(availableValues) {
        // Keyed on availableValues, so it runs again whenever the caller supplies a new list, such
        // as after a search. A non-null currentValue is left alone. Example: currentValue null
        // with list [A, B] reports A. With an empty list, return@launch leaves the coroutine
        // before isInSearch is reset.
        coroutineScope.launch {
            if (currentValue == null) {
                onValueChange(availableValues.firstOrNull() ?: return@launch)
            }
            // Each new list also sets isInSearch to false, which swaps the search field back to
            // the plain header.
            isInSearch = false
        }
    }

    // clip comes before background and clickable, so the rounded corners shape both the fill and
    // the click ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .background(
                color = MaterialTheme.colorScheme.surfaceColorAtElevation(16.dp)
            )
            .clickable(onClick = ::openSelectLookupSheet),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium)
    ) {
        // The label cell is tinted with primary at 20% alpha.
        Box(
            modifier = Modifier
                .width(leadingWidth)
                .background(
                    MaterialTheme.colorScheme.primary.copy(
                        alpha = 0.2f
                    )
                )
                .padding(Spacing.medium),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.ExtraBold
                ),
                color = MaterialTheme.colorScheme.onSurface
            )
        }
        // The fixed fallback text shows while currentValue is null.
        Text(
            text = currentValue?.description ?: "None Selected",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }

    if (isLookupSheetOpen) {
        // Every dismissal goes through closeSelectLookupSheet, so search state is reset the same
        // way as after a selection.
        ModalBottomSheet(
            onDismissRequest = ::closeSelectLookupSheet,
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface
        ) {
            // openSearch and closeSearch both send an empty string so the caller drops its filter,
            // but neither clears searchText itself. commitSearch resends the stored searchText,
            // which reapplies the current text when the keyboard's search action fires.
            SelectLookupSheetContent(
                label = label,
                hasItems = hasItems,
                isSearching = isInSearch,
                searchValue = searchText,
                openSearch = {
                    coroutineScope.launch {
                        isInSearch = true
                        onSearchValueChanged("")
                    }
                },
                closeSearch = {
                    coroutineScope.launch {
                        isInSearch = false
                        onSearchValueChanged("")
                    }
                },
                onSearchValueChanged = { newValue ->
                    searchText = newValue
                    onSearchValueChanged(newValue)
                },
                commitSearch = { onSearchValueChanged(searchText) },
                currentValue = currentValue,
                values = availableValues,
                onValueChange = ::selectItem
            )

        }
    }
}

/**
 * Shows the centered title between two equal-weight slots under SpaceBetween: a fixed spacer on
 * the left and the search button or a second spacer on the right, so the title stays roughly
 * centered either way.
 */
@Composable
private fun LookupSelectorHeader(
    label: String,
    hasItems: Boolean,
    onSearchClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Spacer(modifier = Modifier.size(56.dp))

        Text(
            text = label,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        // The search button appears only when hasItems is true; otherwise a spacer of the same
        // fixed size fills the slot.
        if (hasItems) {
            IconButton(
                onClick = onSearchClick,
                colors = IconButtonDefaults.iconButtonColors().copy(
                    contentColor = MaterialTheme.colorScheme.onSurface
                )
            ) {
                Icon(
                    imageVector = LookupList,
                    contentDescription = null
                )
            }
        } else {
            Spacer(modifier = Modifier.size(56.dp))
        }

    }
    // The divider is emitted after the Row, so it stacks below the header in the parent Column.
    HorizontalDivider()
}

/**
 * Requests focus as soon as the search field appears, and showKeyboardOnFocus then raises the
 * keyboard. Every text change, cancel and commit is forwarded to the parent callbacks, and
 * searchValue is only ever read back from the parent.
 */
@Composable
private fun LookupSelectorSearchHeader(
    label: String,
    searchValue: String,
    onSearchCommited: () -> Unit,
    onSearchValueChanged: (String) -> Unit,
    onSearchCancelled: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val keyboardHandler = LocalSoftwareKeyboardController.current

    // The key is constant, so the effect runs once each time this header enters composition, which
    // is every time search mode is switched on.
    LaunchedEffect(true) {
        coroutineScope.launch { focusRequester.requestFocus() }
    }

    TextField(
        value = searchValue,
        onValueChange = { newValue -> onSearchValueChanged(newValue) },
        modifier = Modifier
            .focusRequester(focusRequester)
            .fillMaxWidth(),
        placeholder = {
            Text(text = "Search")
        },
        leadingIcon = {
            Text(
                text = "$label:",
                modifier = Modifier.padding(
                    horizontal = Spacing.small,
                    vertical = 0.dp
                ),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium
            )
        },
        trailingIcon = {
            IconButton(onClick = {
                onSearchValueChanged("")
                onSearchCancelled()
            }) {
                // The trailing button clears the text before cancelling, so the parent receives an
                // empty string and the field empties before leaving search mode.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null
                )
            }
        },
        keyboardOptions = KeyboardOptions.Default.copy(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Search,
            showKeyboardOnFocus = true
        ),
        keyboardActions = KeyboardActions(
            onSearch = {
                onSearchCommited()
                if (searchValue.isNotEmpty()) keyboardHandler?.hide()
            },
        ),
        colors = TextFieldDefaults.colors().copy(
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedLeadingIconColor = MaterialTheme.colorScheme.onSurface,
            unfocusedLabelColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTrailingIconColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            focusedLeadingIconColor = MaterialTheme.colorScheme.onSurface,
            focusedLabelColor = MaterialTheme.colorScheme.onSurface,
            focusedTrailingIconColor = MaterialTheme.colorScheme.onSurface,
        )
    )
}

/**
 * Lays out the sheet from state that is all passed in: the header chosen by isSearching, then
 * either the list or the empty message.
 */
@Composable
private fun SelectLookupSheetContent(
    label: String,
    hasItems: Boolean,
    isSearching: Boolean,
    searchValue: String,
    openSearch: () -> Unit,
    closeSearch: () -> Unit,
    onSearchValueChanged: (String) -> Unit,
    commitSearch: () -> Unit,
    currentValue: Lookup?,
    values: List<Lookup>,
    onValueChange: (Lookup) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (isSearching) {
            LookupSelectorSearchHeader(
                label = label,
                searchValue = searchValue,
                onSearchCommited = commitSearch,
                onSearchValueChanged = onSearchValueChanged,
                onSearchCancelled = closeSearch
            )
        } else {
            LookupSelectorHeader(label, hasItems, onSearchClick = openSearch)
        }
        // hasItems, not values.isEmpty(), decides between the list and NoItems. While hasItems
        // stays true, an empty values list shows an empty list under the header.
        if (hasItems) {
            LazyColumn {
                // Items are addressed by index, and isSelected uses ==, so Lookup's equals decides
                // which radio is marked.
                items(values.size) {
                    LookupListItem(
                        item = values[it],
                        isSelected = values[it] == currentValue,
                        onClick = { onValueChange(values[it]) }
                    )
                }
            }
        } else {
            NoItems()
        }
    }
}

/**
 * Shown in place of the list when hasItems is false; the icon and message use the secondary colour
 * and the message comes from a string resource.
 */
@Composable
private fun NoItems() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Spacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.large)
    ) {
        Icon(
            imageVector = LookupList,
            contentDescription = null,
            modifier = Modifier.size(Spacing.extraLarge),
            tint = MaterialTheme.colorScheme.secondary
        )
        Text(
            text = stringResource(R.string.no_lookups_configured),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * The row and its RadioButton forward the same onClick, so tapping either one selects the item.
 * The description sits above the code, which is drawn at 70% alpha.
 */
@Composable
private fun LookupListItem(
    item: Lookup,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(Spacing.small)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small)
    ) {
        RadioButton(
            selected = isSelected,
            onClick = onClick
        )
        Column {
            Text(
                text = item.description,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = item.code,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(
                    alpha = 0.7f
                )
            )

        }
    }
}

/**
 * With an empty list and a null currentValue, the preselection effect returns early and the row
 * shows the fallback text.
 */
@Preview
@Composable
private fun LookupSelectorPreview() {
    RemoteClockingTheme {
        LookupSelector(
            label = "Lookup",
            hasItems = true,
            currentValue = null,
            onSearchValueChanged = {},
            availableValues = emptyList(),
            onValueChange = {},
        )
    }
}

/**
 * Here hasItems is true but values is empty, so the header shows the search button above an empty
 * list.
 */
@Preview
@Composable
private fun SelectLookupSheetContentPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Lookup",
            hasItems = true,
            isSearching = false,
            searchValue = "",
            openSearch = {},
            closeSearch = {},
            onSearchValueChanged = {},
            commitSearch = {},
            currentValue = null,
            values = emptyList(),
            onValueChange = {},
        )
    }
}

/**
 * Renders the search-field header; its focus request runs when the effect starts.
 */
@Preview
@Composable
private fun SelectLookupSheetContentSearchPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Lookup",
            hasItems = true,
            isSearching = true,
            searchValue = "",
            openSearch = {},
            closeSearch = {},
            onSearchValueChanged = {},
            commitSearch = {},
            currentValue = null,
            values = emptyList(),
            onValueChange = {},
        )
    }
}

/**
 * hasItems false shows the NoItems message and puts a spacer in place of the search button.
 */
@Preview
@Composable
private fun SelectLookupEmptySheetContentPreview() {
    RemoteClockingTheme {
        SelectLookupSheetContent(
            label = "Lookup",
            hasItems = false,
            isSearching = false,
            searchValue = "",
            openSearch = {},
            closeSearch = {},
            onSearchValueChanged = {},
            commitSearch = {},
            currentValue = null,
            values = emptyList(),
            onValueChange = {},
        )
    }
}
