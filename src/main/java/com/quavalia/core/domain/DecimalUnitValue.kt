/*
 * Formats Doubles for display with a shared DecimalFormat that uses a space as the thousands
 * separator and a dot for decimals.
 */
package com.quavalia.core.domain

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

private val symbols = DecimalFormatSymbols(Locale.US).apply {
    groupingSeparator = ' '
}

val DecimalUnitValueFormatter = DecimalFormat("#,##0.##", symbols)

/**
 * Check if a Double has decimal places
 */
fun Double.hasDecimals(epsilon: Double = 1e-7) = (this % 1).let { it > epsilon || it < -epsilon }

/**
 * Mutates the shared formatter's fraction digits on every call: 1234.5 prints "1 234.50", and with
 * units "kg" prints "1 234.50 kg".
 */
fun Double.formatAsUnits(units: String? = null): String {
    return if (this.hasDecimals()) {
        DecimalUnitValueFormatter.minimumFractionDigits = 2
        DecimalUnitValueFormatter.maximumFractionDigits = 2
        DecimalUnitValueFormatter.format(this) + if (units != null) " $units" else ""
    } else {
        DecimalUnitValueFormatter.minimumFractionDigits = 0
        // Whole values go through toInt, so 3.0 prints "3"; a value within 1e-7 of whole, such as
        // 2.00000001, also prints "2".
        DecimalUnitValueFormatter.format(toInt()) + if (units != null) " $units" else ""
    }
}

fun Double.formatAsWeight(): String = formatAsUnits("kg")

fun Double.toString(unit: UnitType) = when (unit) {
    UnitType.Units -> formatAsUnits()
    UnitType.Weight -> formatAsWeight()
}
