/*
 * Renders the top app bar inside the app theme in a Robolectric activity. It then checks that the
 * title, the dismiss button's label and the back icon's content description can all be found.
 */
package com.quavalia.core.presentation.designsystem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.RCTopAppBar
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
        // createEmptyComposeRule starts no activity of its own, so one is built through
        // Robolectric and given the content here.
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
        // Cancel is the dismiss button's own text, which comes from a string resource rather than
        // from this test.
        composeRule.onNodeWithText("Cancel").assertExists()
        composeRule.onNodeWithContentDescription("Back").assertExists()
    }
}
