/*
 * Holds fixed composable lambdas for the clock history screen: a filter icon, an edit icon, two
 * item lambdas that draw nothing, and sample screens and list items. Each sample is paired with a
 * following lambda that renders it inside a Surface by passing it as content. Object properties
 * initialize top to bottom, so each content lambda is declared before the Surface lambda that
 * reads it. A wrapper placed earlier would read null during initialization. Sample data is passed
 * by position, and ZonedDateTime.now() runs on each composition, so displayed times differ between
 * renders.
 */
package com.quavalia.feature.clock_history.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.presentation.designsystem.Filter

import java.time.ZonedDateTime

// Composable lambdas shared by the clock history screen and its previews.
internal object `ComposableSingletons$ClockHistoryScreenKt` {
  /**
   * The content description is a fixed literal rather than a string resource, so it does not
   * change with the app's locale.
   */
  internal val `lambda$1017660715`: @Composable () -> Unit = {
    Icon(
      imageVector = Filter,
      contentDescription = "Filter",
    )
  }

  /**
   * Invoking this does nothing, so any list item that uses it renders no content.
   */
  internal val `lambda$-446314808`: @Composable LazyItemScope.() -> Unit = {
  }

  /**
   * Also empty, and it behaves the same as the lambda above.
   */
  internal val `lambda$2085512049`: @Composable LazyItemScope.() -> Unit = {
  }

  /**
   * The description comes from resources and the tint comes from the current theme's onSurface
   * colour, so both follow the active locale and theme.
   */
  internal val `lambda$684389552`: @Composable () -> Unit = {
    Icon(
      imageVector = ImageVector.vectorResource(R.drawable.ic_edit),
      contentDescription = stringResource(R.string.clock_state_edit_action),
      tint = MaterialTheme.colorScheme.onSurface,
    )
  }

  /**
   * Screen sample with default state and filter, no-op callbacks, and an empty first list. The
   * second list holds two Weighing clocks that differ only in the eighth argument, false and then
   * true.
   */
  internal val `lambda$613504715`: @Composable () -> Unit = {
    ClockHistoryScreen(
      {
      },
      ClockHistoryScreenState(),
      {
      },
      emptyList(),
      listOf(
        EmployeeClock(
          "",
          "123",
          "",
          "John",
          "Doe",
          0L,
          true,
          false,
          ZonedDateTime.now(),
          ClockMode.Weighing,
          null,
          "01",
          "Block 1A",
          "01",
          "Picking",
          10.2,
        ),
        EmployeeClock(
          "",
          "123",
          "",
          "John",
          "Doe",
          0L,
          true,
          true,
          ZonedDateTime.now(),
          ClockMode.Weighing,
          null,
          "01",
          "Block 1A",
          "01",
          "Picking",
          10.2,
        ),
      ),
      ClockHistoryFilterState(),
    )
  }

  /**
   * Wraps the two-clock screen sample in a Surface.
   */
  internal val `lambda$185631024`: @Composable () -> Unit = {
    Surface(
      content = `lambda$613504715`,
    )
  }

  /**
   * Alert-visible sample in which both lists are empty, so only the state flag differs from the
   * default.
   */
  internal val `lambda$-1099299023`: @Composable () -> Unit = {
    ClockHistoryScreen(
      {
      },
      ClockHistoryScreenState(
        stubAlertVisible = true,
      ),
      {
      },
      emptyList(),
      emptyList(),
      ClockHistoryFilterState(),
    )
  }

  internal val `lambda$1213092140`: @Composable () -> Unit = {
    Surface(
      content = `lambda$-1099299023`,
    )
  }

  /**
   * Time attendance sample with ClockDirection.In and blank texts. It passes fifteen arguments,
   * omitting the trailing number that every other sample supplies.
   */
  internal val `lambda$-954858154`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        true,
        true,
        ZonedDateTime.now(),
        ClockMode.TimeAttendance,
        ClockDirection.In,
        "0",
        "",
        "0",
        "",
      ),
      true,
    )
  }

  internal val `lambda$1260278161`: @Composable () -> Unit = {
    Surface(
      content = `lambda$-954858154`,
    )
  }

  /**
   * Piecework sample whose final value is 1.0. The next sample is identical except for 1.1, so the
   * two can be compared for how that value is rendered.
   */
  internal val `lambda$623351463`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        false,
        true,
        ZonedDateTime.now(),
        ClockMode.Piecework,
        null,
        "01",
        "Block 1A",
        "01",
        "Picking",
        1.0,
      ),
      true,
    )
  }

  internal val `lambda$-571911796`: @Composable () -> Unit = {
    Surface(
      content = `lambda$623351463`,
    )
  }

  /**
   * Same as the previous Piecework sample, except the final value is 1.1.
   */
  internal val `lambda$650910319`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        false,
        true,
        ZonedDateTime.now(),
        ClockMode.Piecework,
        null,
        "01",
        "Block 1A",
        "01",
        "Picking",
        1.1,
      ),
      true,
    )
  }

  internal val `lambda$1409000916`: @Composable () -> Unit = {
    Surface(
      content = `lambda$650910319`,
    )
  }

  /**
   * Weighing sample with final value 10.0, which pairs with the 10.2 sample below.
   */
  internal val `lambda$1784100262`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        true,
        false,
        ZonedDateTime.now(),
        ClockMode.Weighing,
        null,
        "01",
        "Block 1A",
        "01",
        "Picking",
        10.0,
      ),
      true,
    )
  }

  internal val `lambda$-55571935`: @Composable () -> Unit = {
    Surface(
      content = `lambda$1784100262`,
    )
  }

  /**
   * Weighing sample with final value 10.2, the same data as the first clock in the screen sample.
   */
  internal val `lambda$-1878904082`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        true,
        false,
        ZonedDateTime.now(),
        ClockMode.Weighing,
        null,
        "01",
        "Block 1A",
        "01",
        "Picking",
        10.2,
      ),
      true,
    )
  }

  internal val `lambda$2024875753`: @Composable () -> Unit = {
    Surface(
      content = `lambda$-1878904082`,
    )
  }

  /**
   * Job costing sample that pairs ClockDirection.In with a final value of 0.0.
   */
  internal val `lambda$1103721400`: @Composable () -> Unit = {
    EmployeeClockListItem(
      EmployeeClock(
        "",
        "123",
        "",
        "John",
        "Doe",
        0L,
        true,
        false,
        ZonedDateTime.now(),
        ClockMode.JobCosting,
        ClockDirection.In,
        "01",
        "Block 1A",
        "01",
        "Picking",
        0.0,
      ),
      true,
    )
  }

  /**
   * Renders the job costing sample in a Surface. It is the last wrapper, so it is the only one no
   * other lambda depends on.
   */
  internal val `lambda$-1589701261`: @Composable () -> Unit = {
    Surface(
      content = `lambda$1103721400`,
    )
  }
}
