/*
 * Shows a single-line outlined field that only passes up digit strings or empty text through
 * onValueChanged. The caller owns value and must feed accepted text back in, so input that is not
 * passed up leaves the shown text unchanged. The hardware Enter key and the soft keyboard's Done
 * action both re-send the current value and hide the keyboard. The handlers are remembered and
 * keyed on what they capture, so they are rebuilt when the value or callback changes.
 */
package com.quavalia.core.presentation.designsystem.components

import android.text.TextUtils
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun StringNumberInputField(
    modifier: Modifier = Modifier,
    value: String = "",
    label: String? = null,
    onValueChanged: (String) -> Unit,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // The Enter key submits the current value and hides the keyboard.
    val onKeyEvent: KeyEvent.() -> Boolean = remember(onValueChanged, value, keyboardController) {
        {
            if (nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
                onValueChanged(value)
                keyboardController?.hide()
                // Returning true consumes only Enter, while every other key returns false so the
                // text field still handles typing.
                true
            } else {
                false
            }
        }
    }
    // Same submit-and-hide step as the Enter handler, run by the Done button that imeAction below
    // puts on the soft keyboard.
    val onDone: KeyboardActionScope.() -> Unit = remember(onValueChanged, value, keyboardController) {
        {
            onValueChanged(value)
            keyboardController?.hide()
        }
    }
    val onTextChange: (String) -> Unit = remember(onValueChanged) {
        { newText ->
            if (newText.isEmpty() || TextUtils.isDigitsOnly(newText)) {
                onValueChanged(newText)
            }
        }
    }
    OutlinedTextField(
        value = value,
        onValueChange = onTextChange,
        modifier = modifier
            .onKeyEvent(onKeyEvent)
            .fillMaxWidth(),
        label = if (label != null) {
            {
                Text(text = label)
            }
        } else {
            null
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = onDone),
        singleLine = true,
        maxLines = 1,
    )
}
