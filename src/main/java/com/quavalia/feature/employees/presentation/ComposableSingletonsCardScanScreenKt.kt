/*
 * Holds fixed composable lambdas that draw CardScanScreen with a sample card already read, once
 * bare and once inside a Material Surface. The Surface lambda reads the screen lambda through the
 * object, so both share one instance.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCardScanScreenKt {
  internal val cardScanScreenContent: @Composable () -> Unit = @Composable {
      // The Organisation row has a null value, so the sample includes a field with nothing read.
      // Action is a no-op, so taps do nothing.
      CardScanScreen(
        state = CardScanState(
          response = CardScanUiState.CardRead(fields = listOf(
            CardRow(field = CardField.PublicId, value = "PUB-1234"),
            CardRow(field = CardField.EmployeeNumber, value = "42"),
            CardRow(field = CardField.FirstName, value = "Jan"),
            CardRow(field = CardField.LastName, value = "Jansen"),
            CardRow(field = CardField.Organisation, value = null),
          )),
        ),
        action = {},
      )
  }

  internal val cardScanSurfaceContent: @Composable () -> Unit = @Composable {
      Surface(content = ComposableSingletonsCardScanScreenKt.cardScanScreenContent)
  }
}
