/*
 * Shows a tappable row with a quantity label and the current value formatted as units. Tapping it
 * shows a toast if the quantity is locked; otherwise it opens a modal dialog with a number field.
 * The dialog edits a local draft, which is seeded from currentValue each time the dialog opens.
 * The draft reaches onValueChange only when the confirm button is pressed, and closing or
 * dismissing the dialog discards it. A currentValue of exactly zero is reported back as 1.0.
 */
package com.quavalia.feature.home.presentation.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.decimalUnitValueFormatter
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.designsystem.components.NumberInputField
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.feature.home.presentation.R
import kotlinx.coroutines.launch

/**
 * The caller owns the committed value and must pass back what onValueChange reports, or the row
 * keeps showing the old number. leadingWidth sets the width of the label box.
 */
@Composable
fun QuantitySelector(
    isLocked: Boolean,
    leadingWidth: Dp = 128.dp,
    currentValue: Double,
    onValueChange: (Double) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isDialogOpen by remember { mutableStateOf(false) }
    // This requester is shared by the field's modifier and the dialog's LaunchedEffect, so the
    // field takes focus when the dialog appears.
    val focusRequester = remember { FocusRequester() }
    // Holds the value being edited in the dialog until it is confirmed.
    var newQuantity by remember { mutableDoubleStateOf(currentValue) }
    // Runs again whenever currentValue changes. If the value is exactly 0.0, it asks the parent
    // for 1.0, so a zero quantity is replaced once the parent applies it. Negative values are left
    // alone here.
    LaunchedEffect(currentValue) {
        scope.launch {
            if (currentValue == 0.0) {
                onValueChange(1.0)
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Spacing.medium))
            .background(color = MaterialTheme.colorScheme.surfaceColorAtElevation(16.dp))
            .clickable {
                // When locked, only the toast is shown and the dialog state is not touched.
                if (isLocked) Toast.makeText(context, context.getString(R.string.piecework_quantity_locked), Toast.LENGTH_SHORT).show()
                else scope.launch {
                    // The draft is re-seeded on every opening, because remember read currentValue
                    // only at first composition and a cancelled edit would otherwise carry over.
                    newQuantity = currentValue
                    isDialogOpen = true
                }
            }
    ) {
        Box(
            Modifier.width(leadingWidth).background(MaterialTheme.colorScheme.primary.copy(alpha = .2f)).padding(Spacing.medium),
            contentAlignment = Alignment.TopStart
        ) {
            Text(text = stringResource(R.string.piecework_quantity_label),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold)
            )
        }
        Text(
            text = currentValue.formatAsUnits(),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium
        )
    }
    // The title and the lambdas are passed by position, so their order must match ModalDialog's
    // parameter order: dismiss request, confirm button, dismiss button, then content.
    if (isDialogOpen) ModalDialog(
        "Quantity",
        { scope.launch { isDialogOpen = false } },
        {
            DialogConfirmButton {
                // The draft is committed before the dialog closes.
                onValueChange(newQuantity)
                scope.launch { isDialogOpen = false }
            }
        },
        {
            DialogDismissButton {
                scope.launch { isDialogOpen = false }
            }
        },
        {
            // Keyed on a constant, so this runs once each time the content enters composition,
            // that is, once per dialog opening.
            LaunchedEffect(true) { focusRequester.requestFocus() }
            NumberInputField(
                modifier = Modifier.focusRequester(focusRequester),
                value = newQuantity,
                onValueChanged = { scope.launch { newQuantity = it } },
                validateInput = { quantity ->
                    when {
                        // Returns a localized message for rejected input or null to accept it. The
                        // bounds 0.0 and 99999.99 are both accepted; for example, 100000.0 yields
                        // the too-high message with 99999.99 formatted into it.
                        quantity < 0.0 -> UiText.StringResource(
                            R.string.error_piecework_quantity_too_low,
                            decimalUnitValueFormatter.format(0.0)
                        ).asString(context)
                        quantity > 99999.99 -> UiText.StringResource(
                            R.string.error_piecework_quantity_too_high,
                            decimalUnitValueFormatter.format(99999.99)
                        ).asString(context)
                        else -> null
                    }
                }
            )
        }
    )
}

@PreviewLightDark
@Composable
private fun LookupSelectorPreview() =
    RemoteClockingTheme {
    }
