/*
 * Shows a vertical single-choice list of employee authentication methods, one row per method with
 * a radio button and its title. The caller owns the selection: it passes in the current method and
 * gets the tapped method back through a callback. The list keeps no state, so the marked row
 * changes only when the caller supplies a new currentSelection.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.mappers.getTitle

@Composable
fun SingleSelectEmployeeAuthenticationMethodList(
    availableMethods: List<EmployeeAuthenticationMethod>,
    currentSelection: EmployeeAuthenticationMethod,
    onSelectionChange: (EmployeeAuthenticationMethod) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Emits one row per method in list order, and an empty list leaves the column empty. Rows
        // are compared by equality, so duplicate entries equal to currentSelection all show as
        // selected.
        availableMethods.map { method ->
            val isSelected = currentSelection == method
            ClockModeTypeItem(
                method = method,
                selected = isSelected,
                onClick = remember(onSelectionChange, method) { { onSelectionChange(method) } }
            )
        }

    }
}

@Composable
private fun ClockModeTypeItem(method: EmployeeAuthenticationMethod, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, so tapping the title also selects. The radio button shares the
    // same onClick, so both report the same method.
    Row(
        modifier = Modifier
            .clickable(onClick = remember(onClick) { { onClick() } })
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )

        Text(
            text = method.getTitle(),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Preview
@Composable
private fun MultiSelectClockModeListPreview() {
    // The preview puts no content inside the theme, so it renders empty.
    RemoteClockingTheme {
    }
}
