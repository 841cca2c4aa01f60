/*
 * Shows a modal alert that a net weight has gone over a limit, with an error icon and banner and
 * both values formatted by formatAsWeight. The caller owns visibility: OK calls onConfirm, while
 * back press or a tap outside calls onDismiss, and the dialog never closes itself. A preview
 * renders it inside the app theme with sample figures.
 */
package com.quavalia.feature.home.presentation.components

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
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * Both numbers are only displayed; nothing here compares actualNetWeight with limit, so the caller
 * decides when the dialog appears.
 */
@Composable
fun WeightLimitAlarmDialog(
  limit: Double,
  actualNetWeight: Double,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
) {
  // Routing dismiss requests to onDismiss keeps them apart from the explicit OK confirmation.
  Dialog(onDismissRequest = onDismiss) {
    // Modifier order matters: clip comes before background so the surface color is rounded, and
    // padding comes after width so the 320dp includes the inner spacing.
    Column(
      verticalArrangement = Arrangement.spacedBy(Spacing.large),
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier =
        Modifier
          .clip(RoundedCornerShape(Spacing.small))
          .background(MaterialTheme.colorScheme.surface)
          .width(320.dp)
          .padding(horizontal = Spacing.medium)
          .padding(vertical = Spacing.large),
    ) {
      // Clipping to CircleShape before the background turns the error container color into a
      // circle behind the 128dp icon.
      Box(
        contentAlignment = Alignment.TopStart,
        modifier =
          Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.errorContainer),
      ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and rely on the texts below.
        Icon(
          imageVector = Cross,
          contentDescription = null,
          modifier = Modifier.size(128.dp),
          tint = MaterialTheme.colorScheme.error,
        )
      }

      Text(
        text = "Limit: ${limit.formatAsWeight()}",
        style = MaterialTheme.typography.titleLarge,
      )

      // Center alignment only shows because fillMaxWidth stretches the banner to the column width
      // inside its padding.
      Text(
        text = "Weight Limit Exceeded",
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onError,
        style = MaterialTheme.typography.titleSmall,
        modifier =
          Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.error)
            .padding(Spacing.medium)
            .fillMaxWidth(),
      )

      Text(
        text = "Actual: ${actualNetWeight.formatAsWeight()}",
        style = MaterialTheme.typography.titleSmall,
      )

      // The top padding adds to the column's Spacing.large gap, setting the button further apart
      // from the weight texts.
      FilledTonalButton(
        onClick = onConfirm,
        modifier = Modifier.fillMaxWidth().padding(top = Spacing.medium),
      ) { Text("OK") }
    }
  }
}

// ==================== Preview ====================

@Preview
@Composable
private fun UnsuccessfulClockAttemptPreview() {
  RemoteClockingTheme {
    // With limit 21_000.0 and actual 20_132.5, the texts show these two values through
    // formatAsWeight.
    WeightLimitAlarmDialog(
      limit = 21_000.0,
      actualNetWeight = 20_132.5,
      onConfirm = {},
      onDismiss = {},
    )
  }
}
