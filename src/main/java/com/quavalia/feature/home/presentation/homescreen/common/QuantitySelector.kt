/*
 * Draws a tappable row with a quantity label and the caller's current quantity. Tapping opens a
 * modal dialog with a number field, or shows a short toast instead when the selector is locked.
 * The dialog edits a local draft, newQuantity, which is copied from currentValue each time the
 * dialog opens. Only the confirm button hands the draft to onValueChange, so dismissing drops any
 * edits. The caller owns currentValue, and this composable reports changes only through the
 * callback.
 */
package com.quavalia.feature.home.presentation.homescreen.common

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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.Constants
import com.quavalia.core.domain.DecimalUnitValueFormatter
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

@Composable
fun QuantitySelector(
    isLocked: Boolean,
    leadingWidth: Dp = 128.dp,
    currentValue: Double,
    onValueChange: (Double) -> Unit,
) {

    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // Held with remember, so the open state survives recomposition but not a configuration change.
    var isDialogOpen by remember {
        mutableStateOf(false)
    }

    val focusRequester = remember { FocusRequester() }

    // The initializer runs only on first composition and is not keyed on currentValue, so the
    // click handler copies currentValue into it again before each opening.
    var newQuantity by remember {
        mutableDoubleStateOf(currentValue)
    }

    // A quantity of zero is replaced by one.
    LaunchedEffect(currentValue) {
        // The effect restarts whenever currentValue changes. For example, a caller passing 0.0
        // gets onValueChange(1.0); once it passes 1.0 back, the rerun does nothing. A caller that
        // ignores the callback keeps showing 0.
        scope.launch {
            if (currentValue == 0.0) {
                onValueChange(1.0)
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(Spacing.medium))
            .background(MaterialTheme.colorScheme.surfaceColorAtElevation(16.dp))
            .clickable {
                // When locked, the row only shows the toast and the dialog never opens.
                if (isLocked) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.piecework_quantity_locked),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    scope.launch {
                        // Resyncing first means a draft left at 7 by a dismissed dialog is
                        // replaced by the current value, for example 5, before the dialog shows.
                        newQuantity = currentValue
                        isDialogOpen = true
                    }
                }
            },
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        // The label cell has a fixed width from leadingWidth, so value text lines up across
        // stacked selectors that share one width.
        Box(
            modifier = Modifier
                .width(leadingWidth)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                .padding(Spacing.medium),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = stringResource(R.string.piecework_quantity_label),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
        }

        // Shows currentValue, not the draft, so edits appear here only after the caller accepts
        // them and recomposes with the new value.
        Text(
            text = currentValue.formatAsUnits(),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    if (isDialogOpen) {
        ModalDialog(
            title = "Quantity",
            onDismissRequest = {
                scope.launch {
                    // Closing by dismiss request never calls onValueChange, so the caller's value
                    // is unchanged.
                    isDialogOpen = false
                }
            },
            confirmButton = {
                DialogConfirmButton(
                    onClick = {
                        onValueChange(newQuantity)
                        scope.launch {
                            // onValueChange receives the draft before the dialog closes.
                            isDialogOpen = false
                        }
                    },
                )
            },
            dismissButton = {
                DialogDismissButton(
                    onClick = {
                        scope.launch {
                            // The dismiss button behaves like a dismiss request and discards the
                            // draft.
                            isDialogOpen = false
                        }
                    },
                )
            },
            content = {

                LaunchedEffect(true) {
                    // Keyed on a constant, so it runs once each time the dialog content enters
                    // composition, focusing the field on every opening.
                    focusRequester.requestFocus()
                }

                NumberInputField(
                    modifier = Modifier.focusRequester(focusRequester),
                    value = newQuantity,
                    onValueChanged = { quantity ->
                        scope.launch {
                            // Each edit updates only the draft and does not reach the caller until
                            // confirm.
                            newQuantity = quantity
                        }
                    },
                    validateInput = { quantity ->
                        if (quantity < Constants.PIECEWORK_QUANTITY_MIN) {
                            // A value below the minimum yields the too-low message, with the
                            // minimum formatted by DecimalUnitValueFormatter and resolved to a
                            // plain string through the context.
                            UiText.StringResource(
                                R.string.error_piecework_quantity_too_low,
                                DecimalUnitValueFormatter.format(Constants.PIECEWORK_QUANTITY_MIN),
                            ).asString(context)
                        } else if (quantity > Constants.PIECEWORK_QUANTITY_MAX) {
                            // The same pattern applies above the maximum, using the too-high
                            // message.
                            UiText.StringResource(
                                R.string.error_piecework_quantity_too_high,
                                DecimalUnitValueFormatter.format(Constants.PIECEWORK_QUANTITY_MAX),
                            ).asString(context)
                        } else {
                            // Null marks the input as valid, meaning the value lies within both
                            // bounds, inclusive.
                            null
                        }
                    },
                )
            },
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun LookupSelectorPreview() {
    RemoteClockingTheme {
        // Starting at 0.0 triggers the zero replacement, but the empty callback never feeds 1.0
        // back, so the preview keeps showing zero.
        QuantitySelector(
            isLocked = false,
            currentValue = 0.0,
            onValueChange = {
            },
        )
    }
}
