package com.quavalia.core.presentation.designsystem

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Reusable visual transformation that formats decimal numbers with:
 * - Spaces as thousands separator
 * - Point as decimal separator
 * - Limited to 2 decimal places
 *
 * Examples:
 * - 999 - no changes
 * - 6667 - 6 667
 * - 55555.24 - 55 555.24
 *
 * Usage:
 * ```kotlin
 * BasicTextField(
 *     value = text,
 *     onValueChange = { text = it },
 *     visualTransformation = DecimalVisualTransformation(),
 *     keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
 * )
 * ```
 */
class DecimalVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        val formattedText = formatNumber(originalText)

        return TransformedText(
            text = AnnotatedString(formattedText),
            offsetMapping = object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    // Map cursor position from original to transformed
                    val precedingText = originalText.take(offset)
                    // The cursor maps by formatting the text before it, e.g. "66676" at offset 5
                    // gives "66 676", so 6.
                    val formattedPrecedingText = formatNumber(precedingText)
                    return formattedPrecedingText.length.coerceAtMost(formattedText.length)
                }

                override fun transformedToOriginal(offset: Int): Int {
                    // Map cursor position from transformed to original
                    val precedingFormatted = formattedText.take(offset)
                    // Every visible character except a space counts as one original
                    // character.
                    val precedingOriginal = precedingFormatted.count { it != ' ' }
                    // Keeps the mapped offset within the bounds of the untransformed text.
                    return precedingOriginal.coerceAtMost(originalText.length)
                }
            }
        )
    }

    private fun formatNumber(input: String): String {
        if (input.isEmpty()) return ""

        // Keep only digits and points for processing
        val cleanInput = input.replace(Regex("[^0-9.]"), "")

        // Text containing no digits or points is shown as empty.
        if (cleanInput.isEmpty()) return ""

        try {
            // Parse as double
            val number = cleanInput.toDouble()

            // Format with DecimalFormat
            val symbols = DecimalFormatSymbols(Locale.US).apply {
                groupingSeparator = ' '
                decimalSeparator = '.'
            }

            // Rounds to at most two decimals and keeps a typed point and trailing zeros, e.g.
            // "1234.50" shows "1 234.50" and "1.999" shows "2.00".
            val formatter = DecimalFormat("#,##0.##", symbols).apply {
                minimumFractionDigits = cleanInput.substringAfter('.', "").length.coerceAtMost(2)
                isDecimalSeparatorAlwaysShown = '.' in cleanInput
            }
            return formatter.format(number)
        } catch (e: NumberFormatException) {
            // Text that fails to parse, such as text with two points, is shown stripped but
            // ungrouped.
            return cleanInput
        }
    }
}
