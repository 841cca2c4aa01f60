/*
 * Holds composable lambdas that are each created once when the object initializes and then shared
 * by every caller. Each one renders JobCostingFragment with a fresh empty lookup state and
 * callbacks that ignore every event, so user input never changes what it shows. The Surface
 * wrappers only reach their inner content by reading the matching field.
 */
package com.quavalia.feature.home.presentation.homescreen.costing

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.feature.home.presentation.homescreen.LookupState

/**
 * Shared composable bodies for [JobCostingFragment]: one with a clock-in direction and one with a
 * mark direction, each with an empty [LookupState] and no-op callbacks, plus a [Surface] wrapper
 * around each.
 */
object ComposableSingletonsJobCostingFragmentKt {
  /**
   * Both boolean arguments are false here, alongside ClockDirection.In.
   */
  @JvmField
  val lambda1: @Composable () -> Unit = {
    val storeClockIn: ClockDirection = ClockDirection.In
    val emptyLookupState: LookupState = LookupState()
    val onLookupSelected: (Lookup) -> Unit = {}
    val onAltLookupSelected: (Lookup) -> Unit = {}
    val onSearchQueryChange: (LookupCategory, String) -> Unit = { _: LookupCategory, _: String -> }
    val onExpand1: () -> Unit = {}
    val onExpand2: () -> Unit = {}
    val onExpand3: () -> Unit = {}
    val onExpand4: () -> Unit = {}
    JobCostingFragment(
      false,
      storeClockIn,
      false,
      emptyLookupState,
      onLookupSelected,
      onAltLookupSelected,
      onSearchQueryChange,
      onExpand1,
      onExpand2,
      onExpand3,
      onExpand4,
    )
  }

  /**
   * lambda1 is read when this lambda runs, not when the object initializes, so the order in which
   * the two fields are declared does not affect this wrapper.
   */
  @JvmField
  val lambda2: @Composable () -> Unit = { Surface(content = lambda1) }

  /**
   * The arguments match lambda1's except two: the first flag is true and the direction is Mark.
   * The third flag stays false in both.
   */
  @JvmField
  val lambda3: @Composable () -> Unit = {
    val storeClockMark: ClockDirection = ClockDirection.Mark
    val emptyLookupState: LookupState = LookupState()
    val onLookupSelected: (Lookup) -> Unit = {}
    val onAltLookupSelected: (Lookup) -> Unit = {}
    val onSearchQueryChange: (LookupCategory, String) -> Unit = { _: LookupCategory, _: String -> }
    val onExpand1: () -> Unit = {}
    val onExpand2: () -> Unit = {}
    val onExpand3: () -> Unit = {}
    val onExpand4: () -> Unit = {}
    JobCostingFragment(
      true,
      storeClockMark,
      false,
      emptyLookupState,
      onLookupSelected,
      onAltLookupSelected,
      onSearchQueryChange,
      onExpand1,
      onExpand2,
      onExpand3,
      onExpand4,
    )
  }

  /**
   * Pairs with lambda3 the way lambda2 pairs with lambda1.
   */
  @JvmField
  val lambda4: @Composable () -> Unit = { Surface(content = lambda3) }
}
