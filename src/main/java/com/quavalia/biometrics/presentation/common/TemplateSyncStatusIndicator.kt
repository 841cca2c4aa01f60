/*
 * Draws a small circular badge whose icon and colours all follow one sync flag: a check on a high
 * surface container when synced, and a sync icon on the primary colour otherwise. Two previews
 * render both states inside the app theme.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.Sync

@Composable
fun TemplateSyncStatusIndicator(isSynced: Boolean) {
	// All three choices branch on the same flag, so the icon, container colour and tint always
	// change together.
	val indicatorIcon = if (isSynced) {
		Check
	} else {
		Sync
	}
	val indicatorContainerColor = if (isSynced) {
		MaterialTheme.colorScheme.surfaceContainerHigh
	} else {
		MaterialTheme.colorScheme.primary
	}
	val indicatorContentColor = if (isSynced) {
		MaterialTheme.colorScheme.onSurface
	} else {
		MaterialTheme.colorScheme.onPrimary
	}
	Box(
		modifier = Modifier
			.clip(CircleShape)
			.background(indicatorContainerColor)
			.padding(Spacing.extraSmall),
		contentAlignment = Alignment.TopStart
	) {
		Icon(
			imageVector = indicatorIcon,
			contentDescription = null,
			modifier = Modifier.size(12.dp),
			tint = indicatorContentColor,
		)
	}
}

@Preview
@Composable
private fun SyncedPreview() {
	RemoteClockingTheme {
		TemplateSyncStatusIndicator(isSynced = true)
	}
}

@Preview
@Composable
private fun NotSyncedPreview() {
	RemoteClockingTheme {
		TemplateSyncStatusIndicator(isSynced = false)
	}
}
