/*
 * Draws a circular badge: a certificate star drawable fills 80% of the given size, and a
 * caller-supplied icon a third of that size sits centered on top. Both layers are tinted
 * separately and carry no content description, and the Box stacks them in call order. A preview
 * shows a check mark at 48 dp.
 */
package com.quavalia.feature.about.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

@Composable
fun CertificateStarIcon(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    starTint: Color = Color.Black,
    iconTint: Color = Color.White,
    size: Dp
) {
    // Dp.value is a Float, so with 48.dp this yields the Double 38.4, converted back with .dp
    // below.
    val starSize = size.value * 0.8
    val iconSize = size / 3

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        val starIcon: ImageVector = ImageVector.vectorResource(id = R.drawable.cert)

        Icon(
            imageVector = starIcon,
            contentDescription = null,
            modifier = Modifier.size(starSize.dp),
            tint = starTint
        )
        // Declared after the star so it paints over it; 48.dp gives a 16.dp icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint
        )
    }
}

@Composable
@Preview
private fun CertificateStarIconPreview() {
    RemoteClockingTheme {
        CertificateStarIcon(
            icon = Icons.Filled.Check,
            iconTint = Color.White,
            size = 48.dp
        )
    }
}
