/*
 * Holds the composable lambdas that the preview renders: a Scaffold whose content creates a
 * navigation controller and shows the navigation root for an unmanaged device that needs
 * permissions and is not activated.
 */
package com.quavalia.remoteclocking

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import com.quavalia.core.domain.device.DeviceType

object ComposableSingletonsMainActivityKt {
    // Scaffold content for the preview
    internal val lambda978976318: @Composable (PaddingValues) -> Unit = {
        val navController = rememberNavController()
        NavigationRoot(navController, NavigationConfig(DeviceType.Unmanaged, true, false))
    }

    internal val lambda1408543923: @Composable () -> Unit = {
        Scaffold(content = lambda978976318)
    }
}
