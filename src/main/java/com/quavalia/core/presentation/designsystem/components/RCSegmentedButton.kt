/*
 * Renders a full-width, single-choice row of segmented buttons, one for each option string.
 * Selection is passed in from outside, and clicking a segment only reports that segment's text
 * through onOptionSelected.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * A row of segments of which exactly one is selected. Options are matched by their text, so two
 * equal options are selected together.
 */
@Composable
fun RCSegmentedButton(
    options: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    SingleChoiceSegmentedButtonRow(
        modifier = modifier.fillMaxWidth(),
    ) {
        // Each segment's shape is taken from its index and the total count, so only the first and
        // last segments get rounded outer corners.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selectedOption,
                onClick = { onOptionSelected(option) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
            ) {
                Text(text = option)
            }
        }
    }
}

@Preview
@Composable
private fun RCSegmentedButtonPreview() {
    RemoteClockingTheme {
        RCSegmentedButton(
            options = listOf("a", "b", "c"),
            selectedOption = "a",
            onOptionSelected = { },
        )
    }
}
