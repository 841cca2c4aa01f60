/*
 * Shows the shared face verification dialog with a card that summarises the pending clock action
 * underneath it. HomeScreenFaceVerificationDialog holds no state. It passes the camera, frame and
 * flash arguments and their callbacks to FaceVerificationDialog and builds the clock arguments
 * into a ClockContextSummary as that dialog's custom content. ClockContextSummary turns the clock
 * mode and direction into a header line and a direction line, and it can show a lock button. The
 * caller owns the lock state through isLocked and onToggleLock.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap
import android.view.Window
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.authenticator.FaceVerificationFrameAssessmentResult
import com.quavalia.core.domain.face.FaceExposureTarget
import com.quavalia.core.domain.formatAsUnits
import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.FaceVerificationDialog
import com.quavalia.core.presentation.designsystem.Lock
import com.quavalia.core.presentation.designsystem.Unlock
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenMain
import com.quavalia.core.presentation.designsystem.RemoteClockingWhite
import com.quavalia.core.presentation.designsystem.mappers.getIcon
import com.quavalia.core.presentation.designsystem.mappers.getTitle

/**
 * Only faceExposure and faceFreezeCamera are renamed on the way through, to exposure and
 * freezeCamera. The clock, lookup, quantity and lock arguments reach only the summary card, not
 * the camera dialog.
 */
@Composable
fun HomeScreenFaceVerificationDialog(
    faceVerificationFrameAssessmentResult: FaceVerificationFrameAssessmentResult,
    faceExposure: FaceExposureTarget? = null,
    faceFreezeCamera: Boolean = false,
    window: Window?,
    open: Boolean,
    cameraDirection: String,
    onFlipCameraDirection: () -> Unit,
    flashEnabled: Boolean = false,
    onToggleFlash: () -> Unit = {},
    onDismiss: () -> Unit,
    onProcessFrame: (Bitmap) -> Unit,
    clockMode: ClockMode,
    clockDirection: ClockDirection,
    lookup1: Lookup?,
    lookup2: Lookup?,
    quantity: Double,
    canLock: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit
) {
    FaceVerificationDialog(
        window = window,
        open = open,
        cameraDirection = cameraDirection,
        faceVerificationFrameAssessmentResult = faceVerificationFrameAssessmentResult,
        exposure = faceExposure,
        freezeCamera = faceFreezeCamera,
        onDismiss = onDismiss,
        onFlipCameraDirection = onFlipCameraDirection,
        flashEnabled = flashEnabled,
        onToggleFlash = onToggleFlash,
        onProcessFrame = onProcessFrame,
        customContent = {
            ClockContextSummary(
                clockMode = clockMode,
                clockDirection = clockDirection,
                lookup1 = lookup1,
                lookup2 = lookup2,
                quantity = quantity,
                canLock = canLock,
                isLocked = isLocked,
                onToggleLock = onToggleLock
            )
        }
    )
}

/**
 * Renders a full-width card with the mode icon, the mode title, a direction line and an optional
 * lock toggle. Every value comes from the arguments, so the card changes only when the caller
 * recomposes it with new ones.
 */
@Composable
fun ClockContextSummary(
    clockMode: ClockMode,
    clockDirection: ClockDirection,
    quantity: Double,
    lookup1: Lookup? = null,
    lookup2: Lookup? = null,
    canLock: Boolean,
    isLocked: Boolean,
    onToggleLock: () -> Unit
) {
    val header = clockMode.getTitle()

    // Only Piecework and Weighing produce quantity text; every other mode gets an empty string.
    // The text is read only by the Mark branch below. For example, Piecework with quantity 12.0
    // gives the result of formatAsUnits on 12.0 followed by " units".
    val quantityText = when (clockMode) {
        ClockMode.Piecework -> "${quantity.formatAsUnits()} units"
        ClockMode.Weighing -> quantity.formatAsWeight()
        else -> ""
    }
    // The when has no else branch, so these four directions must cover all of ClockDirection. Each
    // guarded JobCosting branch sits before the plain branch for the same direction; swapped, the
    // plain branch would match first and drop the lookup text. A null lookup prints as "null" in
    // the template. For example, JobCosting with In and descriptions "Job 1" and "A" gives "Clock
    // In - Job 1 / A".
    val direction = when (clockDirection) {
        ClockDirection.Auto if clockMode is ClockMode.JobCosting ->
            "Auto - ${lookup1?.description} / ${lookup2?.description}"

        ClockDirection.Auto ->
            "Auto"

        ClockDirection.In if clockMode is ClockMode.JobCosting ->
            "Clock In - ${lookup1?.description} / ${lookup2?.description}"

        ClockDirection.In ->
            "Clock In"

        ClockDirection.Out if clockMode is ClockMode.JobCosting ->
            "Clock Out - ${lookup1?.description} / ${lookup2?.description}"

        ClockDirection.Out ->
            "Clock Out"

        ClockDirection.Mark if clockMode is ClockMode.JobCosting ->
            "Job Complete - ${lookup1?.description} / ${lookup2?.description}"

        // Outside JobCosting, a mode with no quantity text leaves this line starting with " - ".
        ClockDirection.Mark ->
            "$quantityText - ${lookup1?.description} / ${lookup2?.description}"
    }

    Card(
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Icon(
                imageVector = clockMode.getIcon(),
                contentDescription = null
            )

            // The weight makes the text column take the leftover width, which pushes the lock
            // button to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = header,
                    style = MaterialTheme.typography.labelLarge
                )

                Text(
                    text = direction,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The button does not flip isLocked itself. onToggleLock must make the caller
            // recompose with the new value, or the colours and icon stay as they are. When locked,
            // the button uses the green container with white content; when unlocked, it uses the
            // theme surface and onSurface colours.
            if (canLock) {
                IconButton(
                    colors = IconButtonDefaults.iconButtonColors().copy(
                        containerColor = if (isLocked) RemoteClockingGreenMain else MaterialTheme.colorScheme.surface,
                        contentColor = if (isLocked) RemoteClockingWhite else MaterialTheme.colorScheme.onSurface
                    ),
                    onClick = onToggleLock
                ) {

                    // The icon shows the current state: Lock while locked, Unlock otherwise.
                    Icon(
                        imageVector = if (isLocked) Lock else Unlock,
                        contentDescription = null
                    )
                }
            }
        }
    }
}

@Preview(
    showBackground = true
)
@Composable
private fun ClockContextSummaryTAPreview() {
    // The theme wrapper lets the MaterialTheme typography and colours resolve as they would in the
    // app.
    RemoteClockingTheme {
        // This preview renders the JobCosting "Clock In - … / …" text with the lock button visible
        // in its unlocked colours.
        ClockContextSummary(
            clockMode = ClockMode.JobCosting,
            clockDirection = ClockDirection.In,
            lookup1 = previewLookup("Employees", "1", "John Doe"),
            lookup2 = previewLookup("Jobs", "A1", "Job 1"),
            quantity = 0.0,
            canLock = true,
            isLocked = false,
            onToggleLock = {}
        )
    }
}

/** A lookup for the previews; the category name only goes into its id. */
private fun previewLookup(category: String, code: String, description: String): Lookup =
    Lookup(
        description = description,
        code = code,
        category = LookupCategory.Lookup1,
        id = "$category-$code",
        deletedAt = null,
        deletedBy = null,
    )
