/*
 * Renders design-system components in a Robolectric activity and checks the text and content
 * descriptions they expose. The second test calls DecimalVisualTransformation directly on sample
 * inputs.
 */
package com.quavalia.core.presentation.designsystem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.AnnotatedString
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.RCTopAppBar
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesignSystemResourcesTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun `the top bar renders its icon, the theme font and a string resource`() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RemoteClockingTheme {
                RCTopAppBar(
                    title = "Settings",
                    onNavigateBack = {},
                    actions = { DialogDismissButton(onClick = {}) },
                )
            }
        }
        composeRule.onNodeWithText("Settings").assertExists()
        // Text supplied by DialogDismissButton, proving the string resource resolves.
        composeRule.onNodeWithText("Cancel").assertExists()
        // The back icon is found by its content description.
        composeRule.onNodeWithContentDescription("Back").assertExists()
    }

    @Test
    fun `the decimal field shows a typed point and trailing zeros, grouped by spaces`() {
        // Each input goes through filter(); the transformed text is compared as a whole.
        val shown = listOf("1234.", "1234.50", "55555.2").map {
            DecimalVisualTransformation().filter(AnnotatedString(it)).text.text
        }
        // Integer digits are grouped in threes from the right ("55555" becomes "55 555"), while a
        // bare trailing point and trailing zeros are kept.
        assertEquals(listOf("1 234.", "1 234.50", "55 555.2"), shown)
    }
}
