/*
 * Singleton factory that creates a new show-sheet state on each call, starting as false.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ShowSheetInitializer : () -> MutableState<Boolean> {
  override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
