/*
 * Top-level composable lambdas, each drawing one fixed piece of the lookup selection UI with
 * hard-coded sample data and callbacks that do nothing. The icon and placeholder values wrap
 * single Material3 elements, and the rest pass set inputs to LookupSelector or
 * SelectLookupSheetContent. Each Surface value only wraps its matching content value, so a change
 * to a content value also shows up in its Surface.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.emptyLookup
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.designsystem.Search
import com.quavalia.feature.home.presentation.R

/**
 * The text is read from string resources at composition, so it follows the device locale.
 */
val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.search_placeholder)
    )
}

/**
 * With a null contentDescription, accessibility services do not announce this icon.
 */
val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Search,
        contentDescription = null
    )
}

/**
 * The tint is fixed to the theme's onSurface color instead of the surrounding content color.
 */
val crossIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Cross,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurface
    )
}

val lookupSelectorBox: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(Spacing.medium),
        contentAlignment = Alignment.TopStart
    ) {
        // This long description meets the 130 dp width below, so the selector has to cope with
        // text wider than its slot.
        val block = Lookup(
            "Some very very long lookup description",
            "",
            LookupCategory.Lookup1,
            "",
            null,
            null
        )

        // The same sample lookup is both the current value and the only entry in blocks.
        LookupSelector(
            width = 130.dp,
            label = "Activity",
            lookup = block,
            onNavigateToSelectLookupSheet = {},
            blocks = listOf(
                Lookup(
                    "Some very very long lookup description",
                    "",
                    LookupCategory.Lookup1,
                    "",
                    null,
                    null
                )
            ),
            onLookupSelected = {},
            onLookupRemoved = {}
        )
    }
}

/**
 * Wrapping the box in a Surface draws it on the theme's surface color.
 */
val lookupSelectorSurface: @Composable () -> Unit = {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        lookupSelectorBox()
    }
}

/**
 * The search text is set even though the search bar is hidden, and both lookups come from
 * emptyLookup with the same category.
 */
val emptyLookupsSheetContent: @Composable () -> Unit = {
    SelectLookupSheetContent(
        bringIntoViewRequester = null,
        searchText = "Avo",
        onClear = {},
        onChange = {},
        label = "Block",
        showSearchBar = false,
        lookups = listOf(
            emptyLookup(LookupCategory.Lookup1),
            emptyLookup(LookupCategory.Lookup1)
        )
    ) {}
}

val emptyLookupsSheetSurface: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxWidth()) {
        emptyLookupsSheetContent()
    }
}

val emptySheetContent: @Composable () -> Unit = {
    SelectLookupSheetContent(
        bringIntoViewRequester = null,
        searchText = "",
        onClear = {},
        onChange = {},
        label = "Block",
        showSearchBar = true,
        lookups = emptyList()
    ) {}
}

val emptySheetSurface: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxWidth()) {
        emptySheetContent()
    }
}

/**
 * This matches emptySheetContent except that showSearchBar is false, so the sheet has neither list
 * items nor a search field.
 */
val emptySheetNoSearchContent: @Composable () -> Unit = {
    SelectLookupSheetContent(
        bringIntoViewRequester = null,
        searchText = "",
        onClear = {},
        onChange = {},
        label = "Block",
        showSearchBar = false,
        lookups = emptyList()
    ) {}
}

val emptySheetNoSearchSurface: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxWidth()) {
        emptySheetNoSearchContent()
    }
}
