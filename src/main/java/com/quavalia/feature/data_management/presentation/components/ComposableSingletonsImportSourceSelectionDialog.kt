/*
 * Holds two reusable composable lambdas: the inner one draws an enabled "Internal Storage" import
 * source with the phone icon and a click that does nothing, and the outer one puts it inside a
 * Material3 Surface. Each lambda runs its body only when shouldExecute allows it, and otherwise
 * calls skipToGroupEnd so the output from the previous composition is kept.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.quavalia.core.presentation.designsystem.Phone

internal object `ComposableSingletons$ImportSourceSelectionDialogKt` {
  internal val `lambda$1823227796` =
      composableLambdaInstance(
          1823227796,
          false,
      ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 0b0001)) {
          ImportSource(
              enabled = true,
              text = "Internal Storage",
              icon = Phone,
              onClick = {},
          )
        } else {
          composer.skipToGroupEnd()
        }
      }

  internal val `lambda$647757817` =
      composableLambdaInstance(
          647757817,
          false,
      ) { composer: Composer, changed: Int ->
        if (composer.shouldExecute((changed and 0b0011) != 0b0010, changed and 0b0001)) {
          // This works because the inner lambda is declared above, so the object creates it before
          // this field.
          Surface(content = `lambda$1823227796`)
        } else {
          composer.skipToGroupEnd()
        }
      }
}
