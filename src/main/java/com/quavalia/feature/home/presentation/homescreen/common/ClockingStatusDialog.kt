/*
 * Shows a modal dialog that reports how a clocking attempt is going, based on a
 * ClockingServiceState. ClockingStatusDialog picks the content to show: a spinner while the
 * attempt is processing, a check mark with the employee's details on success, or a cross with a
 * mapped reason on failure. Each content composable emits a circular badge followed by texts
 * straight into the dialog's Column, so that Column stacks and spaces them. The three previews at
 * the end each render one state inside the app theme.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.ui.mappers.mapClockResultToUiText
import com.quavalia.core.presentation.ui.mappers.toUiText

/**
 * Because dismiss requests do nothing, the dialog stays on screen until the caller stops composing
 * it.
 */
@Composable
fun ClockingStatusDialog(state: ClockingServiceState) =
    // Dismiss requests are ignored.
    Dialog(onDismissRequest = {}) {
        val background = MaterialTheme.colorScheme.surface

        // Clip runs before background so the surface colour follows the rounded corners. The
        // padding comes after the background, so it insets the content inside the coloured card,
        // which has a fixed width of 320dp.
        Column(
            modifier =
            Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(background)
                .width(320.dp)
                .padding(horizontal = Spacing.medium)
                .padding(vertical = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any state not matched below falls to the else branch, which emits nothing and leaves
            // the padded surface card empty.
            when (state) {
                is ClockingServiceState.SuccessfulClock -> SuccessfulClockStatus(state)
                is ClockingServiceState.UnsuccessfulClock -> UnsuccessfulClockStatus(state)
                // This state is matched by equality rather than with is, so it has to be a single
                // object value.
                ClockingServiceState.ProcessingClockingAttempt -> VerifyingClockStatus()
                else -> {}
            }
        }
    }

@Composable
fun VerifyingClockStatus() {
    Box(
        modifier =
        Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.tertiaryContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        // The indicator is 128dp with large padding inside it, so the spinning arc is inset within
        // the tertiaryContainer circle that the Box clips.
        CircularProgressIndicator(
            modifier =
            Modifier
                .size(128.dp)
                .padding(Spacing.large),
            color = MaterialTheme.colorScheme.tertiary,
            strokeWidth = 10.dp,
            strokeCap = StrokeCap.Square,
        )
    }
    // This Text sits outside the Box, so the caller's Column places it below the badge instead of
    // layering it on top.
    Text(
        text = "Processing",
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun SuccessfulClockStatus(state: ClockingServiceState.SuccessfulClock) {
    Box(
        modifier =
        Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        // Setting contentDescription to null means accessibility services don't announce the icon.
        // The texts that follow carry the outcome.
        Icon(
            imageVector = Check,
            contentDescription = null,
            modifier =
            Modifier
                .size(128.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    Text(
        text = state.employeeNumber.toString(),
        style = MaterialTheme.typography.titleLarge,
    )

    // The status is turned into UiText and resolved to a string during composition. Because
    // fillMaxWidth comes last, the coloured banner spans the Column's content width, with the text
    // padded inside it.
    Text(
        text = state.status.toUiText().asString(),
        modifier =
        Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.primary)
            .padding(Spacing.medium)
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
    // First and last names are joined with a single space, so a blank part leaves a stray space at
    // the edge.
    Text(
        text = "${state.employeeFirstName} ${state.employeeLastName}",
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.headlineLarge,
    )
}

@Composable
fun UnsuccessfulClockStatus(state: ClockingServiceState.UnsuccessfulClock) {
    Box(
        modifier =
        Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.errorContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = Cross,
            contentDescription = null,
            modifier =
            Modifier
                .size(128.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
    Text(
        text = "Unsuccessful Clock",
        style = MaterialTheme.typography.titleLarge,
    )
    // The failure reason goes through the clock-result mapper, and the banner uses the error
    // colours to match the cross badge.
    Text(
        text = state.reason.mapClockResultToUiText().asString(),
        modifier =
        Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.error)
            .padding(Spacing.medium)
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.onError,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Sample employee data lets the success layout render in the preview without a real clocking
 * attempt.
 */
@Preview
@Composable
private fun SuccessfulClockAttemptPreview() =
    RemoteClockingTheme {
        ClockingStatusDialog(
            state =
            ClockingServiceState.SuccessfulClock(
                recordId = 1L,
                employeeId = "1",
                employeeNumber = 12345,
                employeeFirstName = "Barry",
                employeeLastName = "Trotter",
                status = SuccessfulClockStatus.ClockedIn,
            ),
        )
    }

@Preview
@Composable
private fun VerifyingClockAttemptPreview() =
    RemoteClockingTheme {
        ClockingStatusDialog(
            state = ClockingServiceState.ProcessingClockingAttempt,
        )
    }

/**
 * EmployeeNotAllowed is used as a sample reason to show how the failure banner looks.
 */
@Preview
@Composable
private fun UnsuccessfulClockAttemptPreview() =
    RemoteClockingTheme {
        ClockingStatusDialog(
            state = ClockingServiceState.UnsuccessfulClock(ClockVerificationResult.EmployeeNotAllowed),
        )
    }
