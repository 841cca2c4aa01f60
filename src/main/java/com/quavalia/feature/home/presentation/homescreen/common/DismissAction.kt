/*
 * Function object that forwards each call to the given dismiss callback.
 */
package com.quavalia.feature.home.presentation.homescreen.common

private class DismissAction(private val onDismiss: () -> Unit) : () -> Unit {
  override fun invoke() {
    onDismiss()
  }
}
