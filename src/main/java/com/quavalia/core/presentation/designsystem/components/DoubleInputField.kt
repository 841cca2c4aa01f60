package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

/**
 * A text input field for a [Double] value.
 *
 * Includes a label, a numeric keyboard with a "Done" IME action, and programmatically
 * dismisses the keyboard when the user confirms the value by pressing Enter or Done.
 */
@Composable
fun DoubleInputField(modifier: Modifier = Modifier, value: Double? = null, label: String? = null, onValueChanged: (Double?) -> Unit) {

    // Get a reference to the software keyboard controller.
    val keyboardController: SoftwareKeyboardController? = LocalSoftwareKeyboardController.current

    // The displayed text. It's empty if the input value is null.
    val displayText = value?.let { "$it" } ?: ""

    // The optional label.
    val labelContent: @Composable (() -> Unit)? = label?.let { { Text(it) } }

    // This lambda is for handling key events.
    // remember(...) memoizes this lambda, preventing it from being recreated on every recomposition.
    val onKeyEvent = remember(onValueChanged, value, keyboardController) {
        { keyEvent: KeyEvent ->
            if (keyEvent.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                // Reports the value last passed in rather than parsing the field text, because
                // each accepted edit has already been reported through the text-change handler.
                onValueChanged(value)
                // The controller can be null when no software keyboard is available, and then
                // hiding is skipped.
                keyboardController?.hide()
                // Returning true stops the Enter key from being handled any further.
                true // Event consumed.
            } else {
                // Other keys return false so the text field still receives them for normal typing.
                false // Event not consumed.
            }
        }
    }

    // This lambda is for handling the "Done" action from the IME (software keyboard).
    val onDoneLambda: KeyboardActionScope.() -> Unit =
        remember(onValueChanged, value, keyboardController) {
            {
                // Mirrors the Enter handling, so a hardware Enter and the IME Done action confirm
                // the same way.
                onValueChanged(value)
                keyboardController?.hide()
            }
        }

    // This lambda is for handling changes to the text input.
    // remember(...) ensures this isn't recreated on every recomposition.
    val onTextChange = remember(onValueChanged) {
        { newText: String ->
            // Accept empty text or digits with at most one decimal point.
            if (newText.isEmpty() || newText.matches(Regex("\\d*\\.?\\d*"))) {
                // Pass the parsed double back, which will be null if the text is empty or invalid.
                onValueChanged(newText.toDoubleOrNull())
            }
        }
    }

    // The text is the value's Kotlin string form, so 5 shows as "5.0". Rejected input calls
    // nothing, so the field keeps its previous text.
    OutlinedTextField(
        value = displayText,
        onValueChange = onTextChange, // Use the stable lambda.
        // Adds the key event handler and fills the available width.
        modifier = modifier
            .onKeyEvent(onKeyEvent) // Use the stable lambda.
            .fillMaxWidth(),
        label = labelContent,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = onDoneLambda), // Use the stable lambda.
        singleLine = true,
        maxLines = 1
    )
}
