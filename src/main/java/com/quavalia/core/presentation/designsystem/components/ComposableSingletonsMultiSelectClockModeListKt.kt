/*
 * Shows a MultiSelectClockModeList, given an empty list and a no-op callback, inside a Surface.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

/**
 * Preview lambdas for [MultiSelectClockModeList].
 */
internal object ComposableSingletonsMultiSelectClockModeListKt {

    /**
     * The arguments are positional, so they must stay in parameter order.
     */
    val _lambda_1152282916: @Composable () -> Unit = {
        MultiSelectClockModeList(
            emptyList(),
            {},
        )
    }

    val lambda1584904279: @Composable () -> Unit = {
        Surface(content = _lambda_1152282916)
    }
}
