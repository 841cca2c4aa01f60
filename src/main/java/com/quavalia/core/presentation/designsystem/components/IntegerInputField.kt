/*
 * Displays a single-line outlined text field that accepts only digits and reports the parsed
 * number through onValueChanged. The field keeps its own text state, seeded once from value, and
 * each accepted edit updates that state and reports the result. Pressing Enter on a hardware
 * keyboard, or the on-screen Done action, reports value again and hides the soft keyboard.
 */
package com.quavalia.core.presentation.designsystem.components

import android.text.TextUtils
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

@Composable
fun IntegerInputField(
    modifier: Modifier = Modifier,
    value: Int? = null,
    label: String? = null,
    onValueChanged: (Int?) -> Unit,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // A null value is shown as "0"; for example, null gives text "0" with the cursor at position
    // 1.
    val text = value?.toString() ?: "0"
    // There is no remember key, so this state is built only once, and later changes to value do
    // not change the displayed text.
    var input by remember {
        mutableStateOf(
            TextFieldValue(
                text = text,
                selection = TextRange(text.length)
            )
        )
    }

    val onLabelComposable: (@Composable (() -> Unit))? = if (label != null) {
        @Composable { Text(label) }
    } else null

    // These keys rebuild the handler so that it reports the latest value, not one captured
    // earlier.
    val onPreviewKeyEventFunction = remember(value, onValueChanged, keyboard) {
        fun(event: KeyEvent): Boolean {
            if (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                // This reports the value parameter, not the typed text.
                onValueChanged(value)
                keyboard?.hide()
                return true
            }
            return false
        }
    }

    val onKeyboardActionFunction = remember(onValueChanged, value, keyboard) {
        fun() {
            onValueChanged(value)
            keyboard?.hide()
        }
    }

    val onValueChangeFunction = remember(onValueChanged) {
        fun(newValue: TextFieldValue) {
            val digitsOnly = TextUtils.isDigitsOnly(newValue.text)
            // An edit such as "12a" or "-5" is dropped, so the field keeps its previous text.
            if (newValue.text.isEmpty() || digitsOnly) {
                // The cursor is always moved to the end of the text.
                input = newValue.copy(selection = TextRange(newValue.text.length))
                // toIntOrNull returns null for empty text and for digits beyond the Int range,
                // such as "9999999999".
                onValueChanged(input.text.toIntOrNull())
            }
        }
    }

    OutlinedTextField(
        value = input,

        onValueChange = onValueChangeFunction,
        modifier = modifier
            // Hack: intercept Enter-key presses on physical keyboard
            .onKeyEvent(onPreviewKeyEventFunction)
            .fillMaxWidth(),
        label = onLabelComposable,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { onKeyboardActionFunction() }),

        singleLine = true
    )
}
