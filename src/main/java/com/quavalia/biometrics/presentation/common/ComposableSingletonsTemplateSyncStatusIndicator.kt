/*
 * Holds composable lambdas that draw TemplateSyncStatusIndicator once with true and once with
 * false. Each is then wrapped in a Surface by a later field, which relies on the field above it
 * being initialised first.
 */
package com.quavalia.biometrics.presentation.common

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$TemplateSyncStatusIndicatorKt` {
  internal val `lambda$-1498144912`: @Composable () -> Unit = @Composable {
    TemplateSyncStatusIndicator(true)
  }

  internal val `lambda$-2144228181`: @Composable () -> Unit = @Composable {
    Surface(content = `lambda$-1498144912`)
  }

  internal val `lambda$550281031`: @Composable () -> Unit = @Composable {
    TemplateSyncStatusIndicator(false)
  }

  internal val `lambda$-1167932372`: @Composable () -> Unit = @Composable {
    Surface(content = `lambda$550281031`)
  }
}
