/*
 * Lays out a section with a heading row and the content below it. Spacing and alignment are set
 * once on the column, so callers supply only rows.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * A titled group of rows: the heading with an optional [action] at the end of its line, then the
 * [content] stacked below it.
 */
@Composable
fun Section(
    sectionHeading: String,
    action: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content lambda runs inside this same column scope. Small spacing therefore goes between
    // the heading row and each of the content's children, not only once after the heading.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween places the heading at the start and pushes the action to the far end of the
        // row. With the default empty action, only the heading shows.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = sectionHeading,
                style = MaterialTheme.typography.titleMedium,
            )
            // The action's items share the heading's vertical centre line.
            action()
        }
        content()
    }
}

@Preview
@Composable
private fun SectionPreview() {
    RemoteClockingTheme {
        Section("Section") {
            Text("Content")
        }
    }
}
