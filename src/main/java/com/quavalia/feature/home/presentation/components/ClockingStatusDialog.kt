/*
 * Shows a modal dialog that reports the outcome of a clocking attempt held in a
 * ClockingServiceState. ClockingStatusDialog builds a fixed-width rounded card and picks its
 * content by the state's case: a spinner while processing, a check mark with employee details on
 * success, or a cross with the mapped reason on failure. Each content composable emits its
 * children straight into the dialog's Column, so they are stacked, centred and separated by large
 * spacing. Three previews each render one case inside the app theme.
 */
package com.quavalia.feature.home.presentation.components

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

import com.quavalia.core.domain.clock.ClockResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.quavalia.core.domain.clock.SuccessfulClockStatus
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Check
import com.quavalia.core.presentation.designsystem.Cross
import com.quavalia.core.presentation.ui.mappers.mapClockResultToUiText
import com.quavalia.core.presentation.ui.mappers.toUiText

@Composable
fun ClockingStatusDialog(
    state: ClockingServiceState,
) {
    // The dismiss callback does nothing, so back presses and taps outside do not close the dialog;
    // it stays until the caller stops composing it.
    Dialog(
        onDismissRequest = { },
    ) {
        // Clip comes before background so the surface colour gets rounded corners, and the padding
        // comes after width so the 320 dp includes the padding.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.surface)
                .width(320.dp)
                .padding(horizontal = Spacing.medium)
                .padding(vertical = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(space = Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any case not listed falls into the else branch, which renders the padded card with
            // no content.
            when (state) {
                is ClockingServiceState.SuccessfulClock -> SuccessfulClockStatus(state)
                is ClockingServiceState.UnsuccessfulClock -> UnsuccessfulClockStatus(state)
                // This case is compared by equality rather than type, and the preview passes it
                // without constructor arguments.
                ClockingServiceState.ProcessingClockingAttempt -> VerifyingClockStatus()
                else -> {}
            }
        }
    }
}

/**
 * There is no layout of its own here: the Box and the Text become two separate children of the
 * caller's Column.
 */
@Composable
fun VerifyingClockStatus() {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.tertiaryContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        // Size is set before padding, so the whole indicator stays 128 dp and the ring is drawn
        // inside it, inset by Spacing.large on each side, over the tinted circle.
        CircularProgressIndicator(
            modifier = Modifier
                .size(128.dp)
                .padding(Spacing.large),
            color = MaterialTheme.colorScheme.tertiary,
            strokeWidth = 10.dp,
            strokeCap = StrokeCap.Square,
        )
    }
    Text(
        text = "Processing",
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
fun SuccessfulClockStatus(state: ClockingServiceState.SuccessfulClock) {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null content description leaves the icon unlabelled for accessibility services; the
        // texts below carry the outcome.
        Icon(
            imageVector = Check,
            contentDescription = null,
            modifier = Modifier.size(128.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    // The number is shown as plain digits, so 42069 appears as "42069".
    Text(
        text = state.employeeNumber.toString(),
        style = MaterialTheme.typography.titleLarge,
    )
    // The status is mapped to UiText and then resolved with asString during composition.
    // Background comes before padding, so the coloured bar also covers the padded area around the
    // text.
    Text(
        text = state.status.toUiText().asString(),
        modifier = Modifier
            .clip(RoundedCornerShape(Spacing.small))
            .background(MaterialTheme.colorScheme.primary)
            .padding(Spacing.medium)
            .fillMaxWidth(),
        color = MaterialTheme.colorScheme.onPrimary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleSmall,
    )
    // The first and last names are joined with one space, so the preview shows "Douglas Adams".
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
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.errorContainer),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = Cross,
            contentDescription = null,
            modifier = Modifier.size(128.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
    Text(
        text = "Unsuccessful Clock",
        style = MaterialTheme.typography.titleLarge,
    )
    // The ClockResult reason is turned into text by mapClockResultToUiText. The bar uses the same
    // layout as the success status, but in error colours.
    Text(
        text = state.reason.mapClockResultToUiText().asString(),
        modifier = Modifier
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
 * Each preview wraps the dialog in RemoteClockingTheme so that the MaterialTheme colours and
 * typography used above resolve.
 */
@Preview(showBackground = true)
@Composable
private fun SuccessfulClockAttemptPreview() {
    RemoteClockingTheme {
        ClockingStatusDialog(
            state = ClockingServiceState.SuccessfulClock(
                employeeNumber = 42069,
                employeeFirstName = "Douglas",
                employeeLastName = "Adams",
                status = SuccessfulClockStatus.ActiveClockedWork,
            )
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun VerifyingClockAttemptPreview() {
    RemoteClockingTheme {
        ClockingStatusDialog(
            state = ClockingServiceState.ProcessingClockingAttempt
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun UnsuccessfulClockAttemptPreview() {
    RemoteClockingTheme {
        ClockingStatusDialog(
            state = ClockingServiceState.UnsuccessfulClock(
                reason = ClockResult.UserDoesNotExist
            )
        )
    }
}
