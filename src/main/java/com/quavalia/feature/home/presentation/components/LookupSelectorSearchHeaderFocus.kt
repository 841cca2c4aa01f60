/*
 * Suspends 10 milliseconds, then requests focus through the given requester, so it must run in a
 * coroutine.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun requestFocusAfterDelay(focusRequester: FocusRequester) {
    delay(10)
    focusRequester.requestFocus()
}
