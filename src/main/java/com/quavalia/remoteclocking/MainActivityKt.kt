/*
 * Previews the main screen by wrapping the scaffold lambda in the app theme.
 */
package com.quavalia.remoteclocking

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

@Preview
@Composable
fun MainActivityPreview() {
    RemoteClockingTheme(ComposableSingletonsMainActivityKt.lambda1408543923)
}
