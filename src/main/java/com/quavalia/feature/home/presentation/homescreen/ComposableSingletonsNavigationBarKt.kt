/*
 * Builds two ready-made navigation bar setups, each a Material 3 Surface wrapping a NavigationBar
 * that lists four clock modes with TimeAttendance selected, no-op callbacks, and a Sync and a
 * Settings tonal icon button in its last two slots. Both chains nest the same way, from icon to
 * button to bar to surface, and differ only in the sixth NavigationBar argument.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.Settings
import com.quavalia.core.presentation.designsystem.Sync

// Shared composable content for the NavigationBar previews.
internal object ComposableSingletonsNavigationBarKt {
  internal val `lambda$1780464217`: @Composable () -> Unit = {
    Icon(imageVector = Sync, contentDescription = null)
  }

  /**
   * The button's onClick does nothing, so tapping it has no effect.
   */
  internal val `lambda$194954531`: @Composable () -> Unit = {
    FilledTonalIconButton(onClick = {}, content = `lambda$1780464217`)
  }

  internal val `lambda$1956792474`: @Composable () -> Unit = {
    Icon(imageVector = Settings, contentDescription = null)
  }

  internal val `lambda$371282788`: @Composable () -> Unit = {
    FilledTonalIconButton(onClick = {}, content = `lambda$1956792474`)
  }

  /**
   * Arguments are positional, so their order must match NavigationBar's parameters; here the sixth
   * is false.
   */
  internal val `lambda$-346922159`: @Composable () -> Unit = {
    NavigationBar(
      listOf(ClockMode.TimeAttendance, ClockMode.Piecework, ClockMode.Weighing, ClockMode.JobCosting),
      ClockMode.TimeAttendance,
      false,
      {},
      {},
      false,
      `lambda$194954531`,
      `lambda$371282788`
    )
  }

  /**
   * Surface supplies the background and content color that the bar's icons draw with.
   */
  internal val `lambda$-809774282`: @Composable () -> Unit = {
    Surface(content = `lambda$-346922159`)
  }

  internal val `lambda$276545069`: @Composable () -> Unit = {
    Icon(imageVector = Sync, contentDescription = null)
  }

  internal val `lambda$-1629614941`: @Composable () -> Unit = {
    FilledTonalIconButton(onClick = {}, content = `lambda$276545069`)
  }

  internal val `lambda$1447753740`: @Composable () -> Unit = {
    Icon(imageVector = Settings, contentDescription = null)
  }

  internal val `lambda$-458406270`: @Composable () -> Unit = {
    FilledTonalIconButton(onClick = {}, content = `lambda$1447753740`)
  }

  /**
   * Identical to the bar above except for true in the sixth slot, and it uses its own button
   * lambdas.
   */
  internal val `lambda$-1247923147`: @Composable () -> Unit = {
    NavigationBar(
      listOf(ClockMode.TimeAttendance, ClockMode.Piecework, ClockMode.Weighing, ClockMode.JobCosting),
      ClockMode.TimeAttendance,
      false,
      {},
      {},
      true,
      `lambda$-1629614941`,
      `lambda$-458406270`
    )
  }

  /**
   * Wraps the true variant, mirroring the first surface.
   */
  internal val `lambda$1583530224`: @Composable () -> Unit = {
    Surface(content = `lambda$-1247923147`)
  }
}
