/*
 * Keeps three composable lambdas as fields of one object, so each is built once, when the object
 * is first used. The first draws a warning card: an amber circle with an icon above a centered
 * "Remove Weight" title. The second calls RemoveWeightModalDialog, and the third puts that call
 * inside a Surface.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.quavalia.core.presentation.designsystem.RemoteClockingAmberLight
import com.quavalia.core.presentation.designsystem.RemoteClockingAmberMain
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Warning

internal object `ComposableSingletons$RemoveWeightModalDialogKt` {
    /**
     * Modifier order matters here: clip comes before background so the fill gets rounded corners,
     * and width comes before padding so the padding sits inside the 320dp card.
     */
    val `lambda$-117817952`: @Composable () -> Unit = {
        Column(modifier = Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.surface)
            .width(320.dp)
            .padding(horizontal = Spacing.medium)
            .padding(vertical = Spacing.large), verticalArrangement = Arrangement.spacedBy(Spacing.large), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier
                .clip(CircleShape)
                .background(RemoteClockingAmberMain)) {
                // The size is set before the padding, so the circle measures 112dp and the glyph
                // fills 112dp minus twice Spacing.large. The null description leaves the icon out
                // of accessibility.
                Icon(imageVector = Warning, contentDescription = null, modifier = Modifier.size(112.dp).padding(Spacing.large), tint = MaterialTheme.colorScheme.onSurface)
            }
            // The background comes before the padding, so the light amber band covers the padded
            // area too. fillMaxWidth stretches it across the column's inner width.
            Text(modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(RemoteClockingAmberLight)
                .padding(Spacing.medium)
                .fillMaxWidth(), text = "Remove Weight", textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
        }
    }
    val `lambda$1300699566`: @Composable () -> Unit = {
        RemoveWeightModalDialog()
    }
    /**
     * The Surface gives the dialog the theme's surface background and content color. It reads the
     * dialog lambda field when it runs.
     */
    val `lambda$-1077358487`: @Composable () -> Unit = {
        Surface(content = `lambda$1300699566`)
    }
}
