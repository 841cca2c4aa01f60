/*
 * Holds stateless composable lambdas as shared object fields, so the settings screen's button
 * texts, dialog texts and previews each use one fixed instance.
 */
package com.quavalia.feature.settings.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.quavalia.core.domain.device.DeviceType

/*
 * Composable singletons for SettingsScreen composables with no captured state.
 */
internal object ComposableSingletonsSettingsScreenKt {
    /**
     * Draws nothing; emptyContentB below is the same.
     */
    internal val emptyContentA: @Composable () -> Unit = {
    }

    internal val emptyContentB: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver lets this sit in a button's content slot, unlike the plain title
     * lambda that shows the same string.
     */
    internal val deleteDebugFilesTitleButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_biometric_debug_files_title))
    }

    /**
     * Uses the platform's cancel string rather than an app resource.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(android.R.string.cancel))
    }

    internal val deleteDebugFilesTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_biometric_debug_files_title))
    }

    internal val deleteDebugFilesConfirmText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_biometric_debug_files_confirm))
    }

    /**
     * Previews a managed device with an empty map; the no-op callbacks make taps do nothing.
     */
    internal val settingsScreenPreview: @Composable () -> Unit = {
        val state: SettingsScreenState = SettingsScreenState(
            DeviceType.Managed,
            emptyMap(),
            isManaged = true,
        )
        SettingsScreen(
            onNavigateBack = {},
            state = state,
            onAction = {},
        )
    }

    /**
     * Wraps the preview above so it draws on a Surface's background and content colour.
     */
    internal val settingsScreenSurfacePreview: @Composable () -> Unit = {
        Surface(
            content = settingsScreenPreview,
        )
    }
}
