/*
 * Shows a numeric setting as a card and lets the user edit it in a modal dialog. The card's pill
 * shows the current value, either as a percentage or with its unit. Tapping the card opens a
 * dialog with a focused number field that checks input against optional bounds. When asPercentage
 * is set, the value, bounds and input are multiplied by 100 for display, and the result is divided
 * back before onUpdate receives it.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.DecimalUnitValueFormatter
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.domain.hasDecimals
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.designsystem.components.NumberInputField
import com.quavalia.core.presentation.ui.UiText
import com.quavalia.feature.settings.presentation.R

import kotlinx.coroutines.launch

/**
 * Card component for numeric settings
 */
@Composable
fun DoubleSettingCard(
    title: String,
    description: String,
    unit: String? = null,
    value: Double,
    minValue: Double? = null,
    maxValue: Double? = null,
    asPercentage: Boolean = false,
    onUpdate: (Double) -> Unit,
) {
    // The context is only used inside validateInput, to turn the error string resources into text.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isDialogOpen by remember { mutableStateOf(false) }

    // Percentages are shown and edited scaled to 0-100
    val displayValue = if (asPercentage) value * 100 else value
    val displayMin = minValue?.let { if (asPercentage) it * 100 else it }
    val displayMax = maxValue?.let { if (asPercentage) it * 100 else it }

    // Holds the value being edited, in display scale; remember keeps it across recompositions
    // while the dialog is open.
    var newValue by remember { mutableDoubleStateOf(displayValue) }

    // Resets the edit buffer whenever the incoming value changes; otherwise the remembered first
    // value would stay after onUpdate commits a new one.
    LaunchedEffect(displayValue) { newValue = displayValue }

    SettingCard(
        title = title,
        description = description,
        onClick = { scope.launch { isDialogOpen = true } },
    ) {
        // The pill shows the stored value, not the draft; with asPercentage a value of 0.25 reads
        // as "25%".
        ValuePill(
            text = if (asPercentage) formatPercent(value) else value.formatAsUnits(unit),
        )
    }

    if (isDialogOpen) {
        ModalDialog(
            title = title,
            onDismissRequest = { scope.launch { isDialogOpen = false } },
            confirmButton = {
                DialogConfirmButton {
                    scope.launch {
                        // Converts the draft back to a fraction before reporting it, so an entry
                        // of 25 becomes 0.25; the dialog closes after the callback.
                        onUpdate(if (asPercentage) newValue / 100 else newValue)
                        isDialogOpen = false
                    }
                }
            },
            dismissButton = { DialogDismissButton { scope.launch { isDialogOpen = false } } },
        ) {
            val focusRequester = remember { FocusRequester() }

            // The constant key makes this run once each time the dialog content enters
            // composition, so the field gets focus on open.
            LaunchedEffect(true) { focusRequester.requestFocus() }

            NumberInputField(
                modifier = Modifier.focusRequester(focusRequester),
                value = newValue,
                suffix = if (asPercentage) "%" else null,
                onValueChanged = { newNumber -> scope.launch { newValue = newNumber } },
                validateInput = { newNumber ->
                    when {
                        // Bounds are compared in display scale; with minValue 0.1 and
                        // asPercentage, displayMin is 10, so entering 5 gives the too-low message
                        // with "10%".
                        displayMin != null && newNumber < displayMin ->
                            UiText.StringResource(
                                    R.string.error_number_input_too_low,
                                    *arrayOf(formatLimit(displayMin, asPercentage)),
                                )
                                .asString(context)
                        // A null bound disables its check, and returning null marks the input as
                        // valid.
                        displayMax != null && newNumber > displayMax ->
                            UiText.StringResource(
                                    R.string.error_number_input_too_high,
                                    *arrayOf(formatLimit(displayMax, asPercentage)),
                                )
                                .asString(context)
                        else -> null
                    }
                },
            )
        }
    }
}

/**
 * The preview shows a unit-formatted value with no bounds and without percentage scaling.
 */
@Preview
@Composable
private fun NumericUnitSettingCardPreview() {
    RemoteClockingTheme {
        DoubleSettingCard(
            title = "Hourly rate",
            description = "The rate charged per hour",
            unit = "EUR",
            value = 12.5,
            onUpdate = {},
        )
    }
}

/**
 * Expects a fraction, so 0.5 becomes "50%".
 */
private fun formatPercent(fraction: Double): String = "${formatNumber(fraction * 100)}%"

/**
 * Limits are already scaled, so only the percent sign is added here.
 */
private fun formatLimit(value: Double, asPercentage: Boolean): String =
    formatNumber(value) + if (asPercentage) "%" else ""

/**
 * When hasDecimals() is false, the value prints as a plain integer through toInt, so 12.0 shows as
 * "12"; other values go to DecimalUnitValueFormatter.
 */
private fun formatNumber(value: Double): String =
    when {
        !value.hasDecimals() -> value.toInt().toString()
        else -> DecimalUnitValueFormatter.format(value)
    }
