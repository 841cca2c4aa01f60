/*
 * Builds a screen shell: a Material 3 Scaffold topped by RCTopAppBar, with the caller's content
 * laid out below in either a fixed or a scrolling column. Callers may also pass
 * additionalTopBarContent, a strip drawn directly under the bar that stays in place while any
 * content below it scrolls. The header casts one shadow, on whichever element is lowest: the bar
 * when there is no strip, the strip otherwise. Four private previews render each pairing of column
 * style and strip.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.bottomShadow

/**
 * Content runs in a ColumnScope, so children can use Column modifiers such as weight;
 * contentArrangement spaces them, with gaps of Spacing.medium by default, and actions go to the
 * top bar's trailing row.
 */
@Composable
fun RCScaffold(
    title: String,
    onNavigateBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    contentContainerStyle: ContentContainerStyle = ContentContainerStyle.FixedColumn,
    contentArrangement: Arrangement.Vertical = Arrangement.spacedBy(
        Spacing.medium
    ),
    additionalTopBarContent: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The bar gets the 32.dp shadow only when no strip follows it; with a strip the shadow moves
    // to the strip's Row, so the header still casts exactly one shadow at its bottom edge.
    Scaffold(
        topBar = {
            RCTopAppBar(
                title = title,
                onNavigateBack = onNavigateBack,
                modifier = if (additionalTopBarContent == null) Modifier
                    .bottomShadow(32.dp)
                else Modifier,
                actions = actions
            )

        }
    ) {
        // Each branch applies the Scaffold inner padding `it` to its outermost container so that
        // content starts below the top bar; a new branch that skipped it would draw under the bar.
        when (contentContainerStyle) {
            ContentContainerStyle.FixedColumn -> {
                if (additionalTopBarContent != null) {
                    // With Arrangement.Top the strip sits right under the bar, whatever
                    // contentArrangement the caller chose for the content.
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Filled with the default top app bar container color so the strip reads
                        // as part of the bar, and it carries the shadow that was left off
                        // RCTopAppBar.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .bottomShadow(32.dp)
                                .background(TopAppBarDefaults.topAppBarColors().containerColor),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            content = additionalTopBarContent
                        )
                        // Column measures its children in order, so this fillMaxSize column only
                        // gets the height left under the strip; the fixed style adds no
                        // Spacing.medium padding.
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = contentArrangement,
                            content = content
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = contentArrangement,
                        content = content
                    )
                }
            }
            // The padding comes after verticalScroll, so it is inner padding of the scrolled
            // content: the Spacing.medium margin moves with the items rather than staying at the
            // viewport edges.
            ContentContainerStyle.ScrollableColumn -> {
                if (additionalTopBarContent != null) {
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // Because this Row sits outside the scrolling column, the strip stays
                        // pinned under the bar while the content scrolls.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .bottomShadow(32.dp)
                                .background(TopAppBarDefaults.topAppBarColors().containerColor),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                            content = additionalTopBarContent
                        )
                        // The outer column has already applied the Scaffold padding, so only the
                        // scroll and the Spacing.medium inner padding remain here.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(Spacing.medium),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = contentArrangement,
                            content = content
                        )
                    }
                } else {
                    // Order matters: Scaffold padding, then scroll, then Spacing.medium; putting
                    // padding(it) after verticalScroll would let content scroll up under the top
                    // bar.
                    Column(
                        modifier = Modifier
                            .padding(it)
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(Spacing.medium),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = contentArrangement,
                        content = content
                    )
                }
            }
        }
    }
}

/**
 * Default FixedColumn with no strip, so the shadow falls on the top bar.
 */
@Preview
@Composable
private fun RCScaffoldFixedColumnPreview() {
    RemoteClockingTheme {
        RCScaffold(
            title = "Title",
            onNavigateBack = { }
        ) {
            Text(
                text = "Some content"
            )
        }
    }
}

/**
 * ScrollableColumn with no strip; the short text shows the Spacing.medium inner margin.
 */
@Preview
@Composable
private fun RCScaffoldScrollableColumnPreview() {
    RemoteClockingTheme {
        RCScaffold(
            title = "Title",
            onNavigateBack = { },
            contentContainerStyle = ContentContainerStyle.ScrollableColumn
        ) {
            Text(
                text = "Some content"
            )
        }
    }
}

/**
 * FixedColumn with a four-option RCSegmentedButton strip 90.dp tall, which carries the shadow.
 */
@Preview
@Composable
private fun RCScaffoldFixedWithAdditionalContentPreview() {
    RemoteClockingTheme {
        RCScaffold(
            title = "Title",
            onNavigateBack = { },
            additionalTopBarContent = {
                RCSegmentedButton(
                    options = listOf("a", "b", "c", "d"),
                    selectedOption = "a",
                    onOptionSelected = { },
                    modifier = Modifier.height(90.dp)
                )
            },
        ) {
            Text(
                text = "Some content"
            )
        }
    }
}

/**
 * ScrollableColumn with the same strip, which stays above the scrolling area.
 */
@Preview
@Composable
private fun RCScaffoldScrollableWithAdditionalContentPreview() {
    RemoteClockingTheme {
        RCScaffold(
            title = "Title",
            onNavigateBack = { },
            contentContainerStyle = ContentContainerStyle.ScrollableColumn,
            additionalTopBarContent = {
                RCSegmentedButton(
                    options = listOf("a", "b", "c", "d"),
                    selectedOption = "a",
                    onOptionSelected = { },
                    modifier = Modifier.height(90.dp)
                )
            },
        ) {
            Text(
                text = "Some content"
            )
        }
    }
}
