/*
 * Renders a single-line numeric text field that keeps its own text state and checks each edit
 * before passing it up. Each edit is parsed with DecimalUnitValueFormatter. A parsed number that
 * validateInput accepts updates the text and goes to onValueChanged. A number it rejects shows a
 * Toast and leaves the old text in place. Text that cannot be parsed is still shown, but no
 * callback is made. Both the Enter key and the Done action hide the soft keyboard.
 */
package com.quavalia.core.presentation.designsystem.components

import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.quavalia.core.domain.DecimalUnitValueFormatter
import java.text.ParseException
import kotlinx.coroutines.launch

@Composable
fun NumberInputField(
    modifier: Modifier = Modifier,
    value: Double,
    label: String? = null,
    suffix: String? = null,
    onValueChanged: (Double) -> Unit,
    validateInput: (Double) -> String?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // The formatted value only seeds the remembered state; because remember has no key, later
    // changes to value do not rewrite the text shown.
    val formattedInitialValue = DecimalUnitValueFormatter.format(value)
    var textFieldValue by remember {
        mutableStateOf(
            TextFieldValue(
                text = formattedInitialValue,
                selection = TextRange(formattedInitialValue.length)
            )
        )
    }

    OutlinedTextField(
        value = textFieldValue,
        onValueChange = { newValue ->
            scope.launch {
                // Each edit is handled in a coroutine launched on the composition's scope, and
                // every branch below ends by either replacing textFieldValue or leaving it
                // unchanged.
                try {
                    // A lone dot becomes "0.", and TextRange(2) puts the cursor just after the
                    // dot.
                    if (newValue.text == ".") {
                        textFieldValue = textFieldValue.copy(text = "0.", selection = TextRange(2))
                    } else {
                        // A null parse result skips validation and the callback, and goes to the
                        // branch below, which keeps the typed text.
                        DecimalUnitValueFormatter.parse(newValue.text)?.let {
                            // A non-null string from validateInput means rejection: it is shown as
                            // a Toast and textFieldValue keeps its previous text, so the keystroke
                            // is dropped.
                            validateInput(it.toDouble())?.let { errorMessage ->
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                            } ?: run {
                                // Accepted text is stored before the caller is notified, and the
                                // cursor is moved to the end even if the edit was made mid-text.
                                textFieldValue = textFieldValue.copy(
                                    text = newValue.text,
                                    selection = TextRange(newValue.text.length)
                                )
                                onValueChanged(it.toDouble())
                            }
                        } ?: run {
                            textFieldValue = textFieldValue.copy(
                                text = newValue.text,
                                selection = TextRange(newValue.text.length)
                            )
                        }
                    }
                } catch (_: ParseException) {
                    // Text the formatter rejects with ParseException is still shown so typing can
                    // continue, but onValueChanged is not called.
                    textFieldValue = textFieldValue.copy(
                        text = newValue.text,
                        selection = TextRange(newValue.text.length)
                    )
                }
            }
        },
        modifier = modifier
            .onKeyEvent { keyEvent ->
                if (keyEvent.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter sends the value parameter, not the number in the field, then hides the
                    // keyboard; returning true consumes the key event.
                    onValueChanged(value)
                    keyboardController?.hide()
                    true
                } else false
            }
            .fillMaxWidth(),
        label = label?.let { { Text(it) } },
        suffix = suffix?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = { keyboardController?.hide() }
        ),
        singleLine = true,
        maxLines = 1,
    )
}
