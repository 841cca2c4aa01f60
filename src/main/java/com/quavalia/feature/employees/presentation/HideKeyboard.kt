/*
 * Hides the software keyboard; a null controller makes this do nothing.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.ui.platform.SoftwareKeyboardController

fun hideKeyboard(keyboardController: SoftwareKeyboardController?) {
    keyboardController?.hide()
}
