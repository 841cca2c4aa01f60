/*
 * Holds the two text buttons that dialogs use for their actions. Each one only shows its label and
 * calls onClick, so the dialog that hosts them decides what confirming and dismissing do.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quavalia.core.presentation.designsystem.R

/**
 * The confirm action of a [ModalDialog]: a text button, "Confirm" unless [text] says otherwise.
 */
@Composable
fun DialogConfirmButton(
    text: String = "Confirm",
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick) {
        Text(text = text)
    }
}

/**
 * The dismiss action of a [ModalDialog]: a text button, "Cancel" unless [text] says otherwise.
 */
@Composable
fun DialogDismissButton(
    text: String = stringResource(R.string.cancel),
    onClick: () -> Unit,
) {
    // The default label is read from a string resource during composition, so it follows the app's
    // locale. The confirm button's default is a fixed literal instead.
    TextButton(onClick = onClick) {
        Text(text = text)
    }
}
