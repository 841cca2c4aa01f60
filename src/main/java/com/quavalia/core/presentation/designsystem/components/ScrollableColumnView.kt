/*
 * Wraps content in a vertically scrolling column, with the outer layer handling padding and
 * scrolling and the inner layer laying out the caller's content centred horizontally.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * Outer column applies [paddingValues] and scrolls vertically; inner column uses the given
 * [modifier] and [verticalArrangement], falling back to medium spacing when the arrangement is null.
 */
@Composable
fun ScrollableColumnView(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues? = PaddingValues(),
    verticalArrangement: Arrangement.Vertical? = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier is not applied here, so size modifiers passed in affect only the inner
    // column, not the scroll container; a null paddingValues becomes zero padding.
    Column(
        modifier = Modifier
            .padding(paddingValues ?: PaddingValues())
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The scrolling parent gives this column unbounded height, so arrangements that spread
        // free space do little unless the modifier fixes a height; null gives
        // spacedBy(Spacing.medium) gaps.
        Column(
            modifier = modifier,
            verticalArrangement = verticalArrangement
                ?: Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Content runs in the inner column's ColumnScope, so align calls in content act
            // relative to this centred column.
            content()
        }
    }
}
