/*
 * Drives the real HomeScreen composable under Robolectric, with its state held in Compose snapshot
 * state so that a test can assign a new HomeScreenState partway through and the screen recomposes
 * without being set up again. Every onAction callback is appended to a list. Each test clicks text
 * or keypad nodes, then checks that the expected HomeScreenAction reached that list, or that a
 * toast or dialog text appeared. show must run first in every test, because it both seeds the
 * state and creates the activity the empty compose rule attaches to.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.feature.home.presentation.homescreen.piecework.PieceworkState
import com.quavalia.feature.home.presentation.homescreen.weighing.WeighingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The home screen as HomeScreenRoot draws it: each job's controls send the declared actions. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /**
     * createEmptyComposeRule launches no activity of its own; it works with the one show builds,
     * so no node query works before show has run.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Records every action the screen sends, in order. Tests check membership rather than
     * position, so other actions sent along the way do not fail them.
     */
    private val actions = mutableListOf<HomeScreenAction>()
    /**
     * Assigning a copy here after show, as several tests do, makes HomeScreen recompose with it.
     * show replaces the initial value before anything is drawn.
     */
    private var state by mutableStateOf(HomeScreenState(isModeSelectDialogOpen = false, currentMode = ClockMode.TimeAttendance))

    private fun show(initial: HomeScreenState) {
        state = initial
        // setup drives the activity through its start-up steps before setContent. The content
        // lambda reads the state property on each recomposition rather than capturing the initial
        // argument.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            RemoteClockingTheme {
                // The sync indicator and advanced menu slots are empty, so only the screen's own
                // controls produce actions.
                HomeScreen(state = state, onAction = { actions += it }, syncIndicator = {}, advancedMenuButton = {})
            }
        }
        composeRule.waitForIdle()
    }

    /**
     * All four modes are offered, so the mode list has Piecework available to pick.
     */
    private fun home(mode: ClockMode) = HomeScreenState(
        isModeSelectDialogOpen = false,
        currentMode = mode,
        availableClockModes = listOf(ClockMode.TimeAttendance, ClockMode.Piecework, ClockMode.Weighing, ClockMode.JobCosting),
    )

    /**
     * Only code and description vary from value to value; the category defaults to Lookup1, the
     * slot the locked-lookup test fills.
     */
    private fun lookup(code: String, description: String, category: LookupCategory = LookupCategory.Lookup1) =
        Lookup(description, code, category, code, null, null)

    @Test
    fun `time attendance sets the direction and shows the clock result with the employee's name`() {
        show(home(ClockMode.TimeAttendance).copy(timeAuthenticators = EmployeeAuthenticationMethod.Nfc, showNfcPrompt = true))
        composeRule.onNodeWithText("Scan your card").assertExists()
        composeRule.onNodeWithText("Clock Out").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.ClockOut in actions)

        // The state is swapped without a new show, so the same open result dialog must follow the
        // latest lastClockingServiceState: first a successful clock, then a refusal.
        state = state.copy(
            isClockResultDialogOpen = true,
            lastClockingServiceState = ClockingServiceState.SuccessfulClock(1L, "emp-1", 17, "Anna", "Berg", SuccessfulClockStatus.ClockedIn),
        )
        // The first and last name fields of SuccessfulClock are expected as a single text node,
        // joined by a space.
        composeRule.onNodeWithText("Anna Berg").assertExists()
        state = state.copy(lastClockingServiceState = ClockingServiceState.UnsuccessfulClock(ClockVerificationResult.EmployeeAlreadyClockedIn))
        composeRule.onNodeWithText("Already clocked in").assertExists()
    }

    @Test
    fun `the mode button opens the mode list and a pick sends the mode`() {
        show(home(ClockMode.TimeAttendance))
        composeRule.onNodeWithText("Time & Attendance").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.ToggleModeSelectDialog in actions)
        // The click only sends ToggleModeSelectDialog, so the test opens the list itself through
        // state, as a caller would.
        state = state.copy(isModeSelectDialogOpen = true)
        composeRule.onNodeWithText("Piecework").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.ModeSelected(ClockMode.Piecework) in actions)
    }

    @Test
    fun `piecework shows the totals and refuses a quantity above the limit`() {
        // currentQuantity 3.0 is expected on screen as "3" and teamTotal 200.0 as "200", so whole
        // numbers are drawn without a decimal part.
        show(home(ClockMode.Piecework).copy(pieceworkState = PieceworkState(currentQuantity = 3.0, pickerTotal = 16.0, teamTotal = 200.0)))
        composeRule.onNodeWithText("200").assertExists()
        composeRule.onNodeWithText("3").performClick()
        // 100000 is above the 99 999.99 limit, so the field answers with a toast. The quantity 5
        // is then typed and sent as CurrentQuantityChanged(5.0) only on Confirm.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("100000")
        composeRule.waitForIdle()
        assertEquals("The quantity cannot be more than 99 999.99", ShadowToast.getTextOfLatestToast())
        composeRule.onNode(hasSetTextAction()).performTextReplacement("5")
        composeRule.onNodeWithText("Confirm").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.CurrentQuantityChanged(5.0) in actions)
    }

    @Test
    fun `job costing sends job complete as a mark clock`() {
        show(home(ClockMode.JobCosting))
        // In job costing the completion button maps to ClockMark rather than to a direction action
        // such as ClockOut.
        composeRule.onNodeWithText("Job Complete").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.ClockMark in actions)
    }

    @Test
    fun `the weight limit alarm shows the net weight and its button accepts the alarm`() {
        show(home(ClockMode.Weighing).copy(
            weighingState = WeighingState(weightLimit = 10.0, actualNetWeight = 12.5),
            isWeightLimitAlarmDialogOpen = true,
        ))
        // actualNetWeight 12.5 is expected with two decimals and a kg unit. The dialog is opened
        // by its flag in the state, not by comparing the weights.
        composeRule.onNodeWithText("Actual: 12.50 kg").assertExists()
        composeRule.onNodeWithText("Dismiss").performClick()
        composeRule.waitForIdle()
        assertTrue(HomeScreenAction.AcceptWeightLimitAlarm in actions)
    }

    @Test
    fun `a locked lookup asks for the supervisor pin before its list opens`() {
        val lookups = listOf(lookup("1", "Packing"), lookup("2", "Sorting"))
        show(home(ClockMode.JobCosting).copy(lookupState = LookupState(
            lookup1Description = "Team", availableLookup1Values = lookups, lookup1Loaded = true,
            selectedLookup1 = lookups[0], isLocked = true, supervisorPin = "1984",
        )))
        // Tapping the selected value on a locked lookup opens the PIN keypad instead of the value
        // list.
        composeRule.onNodeWithText("Packing").performClick()
        composeRule.waitForIdle()
        // Digit keys are found by their text; 1234 differs from the supervisorPin in the state, so
        // accepting it must be refused.
        listOf("1", "2", "3", "4").forEach { composeRule.onNodeWithText(it).performClick() }
        // The accept key is the keypad's last key, an icon with no text.
        composeRule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).onLast().performClick()
        composeRule.waitForIdle()
        assertEquals("Incorrect supervisor PIN", ShadowToast.getTextOfLatestToast())
        // After a refused PIN the list never opens, so the second value does not appear.
        composeRule.onNodeWithText("Sorting").assertDoesNotExist()
    }
}
