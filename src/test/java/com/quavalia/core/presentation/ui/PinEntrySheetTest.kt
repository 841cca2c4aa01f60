/*
 * Opens the PIN entry sheet and taps four digit keys and then the accept key. It checks that the
 * completion callback receives the digits as one string, in tap order.
 */
package com.quavalia.core.presentation.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinEntrySheetTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun `the digits typed on the keypad are handed on as the pin`() {
        // Records every call of onPinEntryCompleted, so the final assertion catches a second call
        // or a missing one.
        val entered = mutableListOf<String>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RemoteClockingTheme {
                PinEntrySheet(isOpen = true, onDismiss = {}, onPinEntryCompleted = { entered += it })
            }
        }
        // Digit keys are found by their text, so each label must appear on exactly one node.
        listOf("1", "9", "8", "4").forEach { composeRule.onNodeWithText(it).performClick() }
        // The accept key is the last key, an icon with no text.
        composeRule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .onLast()
            .performClick()
        // Lets the click's recomposition and callback finish before entered is read.
        composeRule.waitForIdle()
        assertEquals(listOf("1984"), entered)
    }
}
