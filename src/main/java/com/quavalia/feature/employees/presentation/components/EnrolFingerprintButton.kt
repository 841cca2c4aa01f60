/*
 * A fingerprint icon button opens a dropdown menu for choosing which finger to enrol. The menu
 * lists only postures absent from existingPostureTemplates, with left-hand fingers first, then a
 * divider, then right-hand fingers. The only state is the remembered expanded flag. The icon
 * button sets it, and dismissal or a selection clears it. Choosing an item closes the menu and
 * passes that posture to onOptionSelected.
 */
package com.quavalia.feature.employees.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import com.quavalia.core.domain.employee_auth.FingerprintPosture
import com.quavalia.core.domain.employee_auth.isLeft
import com.quavalia.core.domain.employee_auth.isRight
import com.quavalia.feature.employees.presentation.R

/**
 * Menu items keep this order, because the filters below only drop entries and never reorder them.
 */
val options = listOf(
    FingerprintPosture.LeftThumb,
    FingerprintPosture.LeftIndex,
    FingerprintPosture.LeftMiddle,
    FingerprintPosture.LeftRing,
    FingerprintPosture.LeftPinky,
    FingerprintPosture.RightThumb,
    FingerprintPosture.RightIndex,
    FingerprintPosture.RightMiddle,
    FingerprintPosture.RightRing,
    FingerprintPosture.RightPinky,
)

/**
 * With an empty existingPostureTemplates the menu shows all ten postures, five per side.
 */
@Composable
fun EnrolFingerprintMenuButton(
    existingPostureTemplates: List<FingerprintPosture>,
    onOptionSelected: (FingerprintPosture) -> Unit
) {
    // Because of remember, the open or closed state survives recomposition, and the menu starts
    // closed.
    var expanded by remember { mutableStateOf(false) }

    // Text and icons share onSurface, and the disabled variants are the same colour at 80% alpha.
    val menuItemColors = MenuItemColors(
        textColor = MaterialTheme.colorScheme.onSurface,
        leadingIconColor = MaterialTheme.colorScheme.onSurface,
        trailingIconColor = MaterialTheme.colorScheme.onSurface,
        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        disabledLeadingIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
        disabledTrailingIconColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
    )

    // Both hand sections call this, so every selection closes the menu before the caller sees the
    // posture.
    fun selectOption(option: FingerprintPosture) {
        expanded = false
        onOptionSelected(option)
    }

    Box(modifier = Modifier.wrapContentSize(Alignment.TopStart)) {
        // Tapping the fingerprint icon only opens the menu. Nothing is selected until an item is
        // chosen.
        IconButton(onClick = { expanded = true }) {
            Icon(painter = painterResource(R.drawable.fingerprint_24dp), contentDescription = null)
        }

        // A tap outside the menu or a back press calls onDismissRequest, which closes the menu
        // without calling onOptionSelected.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // For example, if LeftThumb and RightIndex are already enrolled, this section shows
            // LeftIndex, LeftMiddle, LeftRing and LeftPinky. Each left item's icon is mirrored
            // with scaleX = -1.
            options
                .filter { it.isLeft() && it !in existingPostureTemplates }
                .forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.enrolFingerprintLeftText) },
                        onClick = { selectOption(option) },
                        leadingIcon = {
                            Icon(
                                painter = painterResource(R.drawable.fingerprint_24dp),
                                contentDescription = null,
                                modifier = Modifier.scale(scaleY = 1f, scaleX = -1.0f)
                            )
                        },
                        colors = menuItemColors
                    )
                }

            // The divider is drawn even when one or both sections are empty.
            HorizontalDivider()

            // Right-hand items use the icon unmirrored, so the two sections point opposite ways.
            options.filter { it.isRight() && it !in existingPostureTemplates }
                .forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.enrolFingerprintRightText) },
                        onClick = { selectOption(option) },
                        leadingIcon = {
                            Icon(
                                painter = painterResource(R.drawable.fingerprint_24dp),
                                contentDescription = null,
                            )
                        },
                        colors = menuItemColors
                    )
                }
        }
    }
}
