/*
 * Holds fixed composable lambdas for the about screen: `lambda-1` lays out the application details
 * row, and the rest chain so that `lambda-5` wraps `lambda-4`, a full AboutScreen built from a
 * fixed AboutScreenState, in a Surface. `lambda-4` passes `lambda-2` and `lambda-3` as content
 * arguments and empty lambdas for its other two function arguments, so interactions do nothing.
 * Each value is created once with the object and reused wherever it is composed.
 */
package com.quavalia.feature.about.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.AppInfo
import com.quavalia.core.presentation.designsystem.RemoteClockingGreyDarker
import com.quavalia.core.presentation.designsystem.components.PreviewCard

/**
 * Silences the lint warnings that the backtick property names, the class name and the explicit
 * public visibility would raise.
 */
@Suppress(
    "ClassName",
    "RedundantVisibilityModifier",
    "PrivatePropertyName",
    "LocalVariableName"
)
public object ComposableSingletonsAboutScreenKt {
  // Card content showing the application details row.
  internal val `lambda-1`: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(Spacing.medium),
      horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // With a null contentDescription, screen readers skip the icon and rely on the two texts
      // beside it.
      Icon(
        imageVector = AppInfo,
        contentDescription = null,
        tint = RemoteClockingGreyDarker,
      )
      // The small spacing keeps the label and its description grouped, apart from the medium gap
      // used between icon and column.
      Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = stringResource(R.string.label_application_details),
          style = MaterialTheme.typography.labelLarge,
        )
        Text(
          text = stringResource(R.string.label_application_details_description),
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }

  internal val `lambda-2`: @Composable () -> Unit = {
    PreviewCard("Application Version Card")
  }

  internal val `lambda-3`: @Composable () -> Unit = {
    PreviewCard("Device Deactivation Card")
  }

  /**
   * Sibling properties are read inside the lambda body, so `lambda-2` and `lambda-3` are resolved
   * only when this composes, not while the object initialises.
   */
  internal val `lambda-4`: @Composable () -> Unit = {
    AboutScreen(
      AboutScreenState(
        "Development Device",
        "Example Company",
        "Copyright YYYY Example Company Pty Ltd",
        DeviceType.Managed,
      ),
      {},
      `lambda-2`,
      `lambda-3`,
      {},
    )
  }

  internal val `lambda-5`: @Composable () -> Unit = {
    Surface(
      content = `lambda-4`,
    )
  }
}
