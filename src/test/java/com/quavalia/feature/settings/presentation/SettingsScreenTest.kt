/*
 * Renders SettingsScreen for a managed device whose settings map holds only a supervisor PIN of
 * 1234, and records the actions its cards send. A boolean card's click is expected to send the new
 * value at once. The biometric debug card instead goes through a PIN keypad and sends
 * SetBiometricDebugFiles only when the typed digits match the stored PIN. enterPin wraps that
 * keypad path, so the same screen can be tried with a wrong PIN and then with the right one.
 */
package com.quavalia.feature.settings.presentation

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The settings screen's cards hand on their actions; the biometric debug toggle waits for the supervisor PIN. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun `a card hands on its setting and a wrong supervisor PIN is refused`() {
        val actions = mutableListOf<SettingsScreenAction>()
        val state = SettingsScreenState(
            deviceType = DeviceType.Managed,
            settings = mapOf(SettingId.SupervisorPin to Setting(SettingId.SupervisorPin, "1234", SettingType.String)),
        )
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RemoteClockingTheme { SettingsScreen(onNavigateBack = {}, state = state, onAction = { actions += it }) }
        }

        // The card is scrolled into view before the click, as it may sit below the first
        // screenful.
        composeRule.onNodeWithText("Show seconds in history").performScrollTo().performClick()
        // With only SupervisorPin in the map, a click on this unset toggle is expected to send
        // true.
        assertEquals(SettingsScreenAction.SetBooleanSettingValue(SettingId.ShowSecondsInHistoryView, true), actions.last())

        enterPin("0000")
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        // Counting, rather than checking the last action, shows that the wrong PIN sent no
        // SetBiometricDebugFiles at all, not even a false one.
        assertEquals(0, actions.count { it is SettingsScreenAction.SetBiometricDebugFiles })

        enterPin("1234")
        assertEquals(true, (actions.last() as SettingsScreenAction.SetBiometricDebugFiles).value)
    }

    private fun enterPin(pin: String) {
        composeRule.onNodeWithText("Create biometric debug files").performScrollTo().performClick()
        // onLast picks one node when a digit's text matches more than one node on screen.
        pin.forEach { composeRule.onAllNodesWithText(it.toString()).onLast().performClick() }
        // The accept key carries an icon and no text, so it is found as the last clickable node
        // with no Text property.
        composeRule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .onLast()
            .performClick()
        composeRule.waitForIdle()
    }
}
