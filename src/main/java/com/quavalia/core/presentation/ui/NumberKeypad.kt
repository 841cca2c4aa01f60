/*
 * Shows a masked numeric keypad in Compose: NumberKeypad keeps the entered digits in remembered
 * state and shows them in a read-only, single-line field above a grid of four rows. Digit presses
 * go from KeypadButton to onKeyEntry, which appends to the text, backspace removes the last
 * character, and the check icon hands the current text to the caller's onAccept. Each handler
 * launches a coroutine on the composition's scope and returns its Job, which is why the button
 * callbacks are typed to return Job. After calling its handler, a button plays a tap sound from
 * LocalSounds, and it is not clickable while disabled.
 */
package com.quavalia.core.presentation.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.LocalSounds
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Backspace
import com.quavalia.core.presentation.designsystem.Check
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun NumberKeypad(
    onAccept: (text: String) -> Unit,
    disabled: Boolean = false,
) {
    // This scope is tied to the composition, so pending handler coroutines are cancelled when the
    // keypad leaves the screen.
    val scope = rememberCoroutineScope()

    // Keypad's own text state
    var keypadText by remember { mutableStateOf("") }

    // Event handlers that update keypad's internal state
    val onAcceptClick = {
        scope.launch { onAccept(keypadText) }
    }

    // dropLast(1) on an empty string returns an empty string, so backspace with no input changes
    // nothing; "123" becomes "12".
    val onBackspaceClick = {
        scope.launch { keypadText = keypadText.dropLast(1) }
    }

    // Each key appends its own label, so pressing "4" then "2" yields "42"; no length limit is
    // applied here.
    val onKeyEntry = { key: String ->
        scope.launch { keypadText += key }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Because readOnly is true and onValueChange ignores its argument, only the keypad
        // handlers can change the text. PasswordVisualTransformation masks every character, and
        // the decoration box centres the inner field.
        BasicTextField(
            value = keypadText,
            modifier = Modifier
                .padding(horizontal = Spacing.medium)
                .fillMaxWidth(),
            readOnly = true,
            onValueChange = { },
            textStyle = MaterialTheme.typography.displayLarge + TextStyle(
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
            ),
            maxLines = 1,
            visualTransformation = PasswordVisualTransformation(),
            decorationBox = @Composable { innerTextField ->
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    innerTextField()
                }
            },
        )

        // SpaceEvenly spreads each row's three fixed-size buttons across the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            KeypadButton("1", onKeyEntry, disabled = disabled)
            KeypadButton("2", onKeyEntry, disabled = disabled)
            KeypadButton("3", onKeyEntry, disabled = disabled)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            KeypadButton("4", onKeyEntry, disabled = disabled)
            KeypadButton("5", onKeyEntry, disabled = disabled)
            KeypadButton("6", onKeyEntry, disabled = disabled)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            KeypadButton("7", onKeyEntry, disabled = disabled)
            KeypadButton("8", onKeyEntry, disabled = disabled)
            KeypadButton("9", onKeyEntry, disabled = disabled)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The bottom row has backspace on the left, zero in the middle and accept on the
            // right.
            KeypadIconButton(
                icon = Backspace,
                onClick = onBackspaceClick,
                disabled = disabled,
            )
            KeypadButton("0", onKeyEntry, disabled = disabled)
            KeypadIconButton(
                icon = Check,
                onClick = onAcceptClick,
                disabled = disabled,
            )
        }
    }
}

/**
 * Draws a circular button five times Spacing.medium wide showing its label, and passes that same
 * label to handleKeyEntry when tapped.
 */
@Composable
fun KeypadButton(
    text: String,
    handleKeyEntry: (text: String) -> Job,
    disabled: Boolean = false,
) {
    val context = LocalContext.current
    var modifier = Modifier
        .size(Spacing.medium * 5)
        .clip(CircleShape)

    // In inspection mode, as in previews, both the sound lookup and the click modifier are
    // skipped, so digit buttons are never clickable there. Elsewhere they are clickable only when
    // not disabled.
    if (!LocalInspectionMode.current) {
        val sounds = LocalSounds.current(context)
        if (!disabled) {
            modifier = modifier.clickable {
                // The handler only launches a coroutine, so the text may update after the tap
                // sound has started.
                handleKeyEntry(text)
                sounds.tap()
            }
        }
    }

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize(),
        ) {
            Text(
                text,
                modifier = Modifier
                    .padding(horizontal = Spacing.large, vertical = Spacing.medium),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    }
}

/**
 * Uses the same circular size as KeypadButton, but reads LocalSounds without an inspection-mode
 * check.
 */
@Composable
fun KeypadIconButton(
    icon: ImageVector,
    onClick: () -> Job,
    disabled: Boolean = false,
) {
    val context = LocalContext.current
    val sounds = LocalSounds.current(context)

    var modifier = Modifier
        .size(Spacing.medium * 5)
        .clip(CircleShape)

    // When disabled, no clickable modifier is added, so the button shows no ripple and ignores
    // taps.
    if (!disabled) {
        modifier = modifier.clickable {
            onClick()
            sounds.tap()
        }
    }

    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize(),
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(Spacing.large),
                tint = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

/**
 * Wraps the keypad in the app theme so MaterialTheme colours and typography resolve, using a no-op
 * onAccept and the default enabled state.
 */
@Preview
@Composable
fun NumberKeypadPreview() {
    RemoteClockingTheme {
        NumberKeypad(onAccept = {})
    }
}
