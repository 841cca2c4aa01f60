/*
 * Composable lambda object that draws the lock or unlock design-system icon for a fixed locked
 * state.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.quavalia.core.presentation.designsystem.Lock
import com.quavalia.core.presentation.designsystem.Unlock

class LockStateIcon(private val isLocked: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val icon = if (isLocked) Lock else Unlock
        // A null content description leaves the icon without an accessibility label.
        Icon(imageVector = icon, contentDescription = null)
    }
}
