/*
 * Shows a modal alert that a measured net weight is above a limit, with both values formatted by
 * formatAsWeight. The caller controls whether it is shown. A back press or outside tap calls
 * onDismiss, and the button calls onConfirm, so both callbacks must hide the dialog. A preview
 * renders it in the app theme with sample values.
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
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Cross

@Composable
fun WeightLimitAlarmDialog(
    limit: Double,
    actualNetWeight: Double,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    ){
    Dialog(
       onDismissRequest = onDismiss
    ) {


        // Clip and background come before width and padding, so the rounded surface fills the
        // whole 320dp card, padding included. The two padding calls add horizontal Spacing.medium
        // and vertical Spacing.large.
        Column(
            modifier = Modifier.clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.surface)
                .width(320.dp)
                .padding(horizontal = Spacing.medium, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The Box has no size of its own, so it wraps the 128dp icon and the circular
            // errorContainer disc is exactly the icon's size.
            Box (modifier = Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.errorContainer)){
                Icon(modifier = Modifier.size(128.dp), imageVector = Cross, contentDescription  = null, tint = MaterialTheme.colorScheme.error)
            }
            Text("Limit: ${limit.formatAsWeight()}", style = MaterialTheme.typography.titleLarge)

            // Clip comes before background so the error-colored banner gets rounded corners, and
            // padding sits inside the fill.
            Text("Weight Limit Exceeded", modifier = Modifier.clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.error).padding(Spacing.medium).fillMaxWidth(), textAlign = TextAlign.Center, color =  MaterialTheme.colorScheme.onError, style = MaterialTheme.typography.titleSmall)

            Text("Actual: ${actualNetWeight.formatAsWeight()}", style = MaterialTheme.typography.titleSmall)
            // The top padding stacks on the column's spacedBy(Spacing.large) gap, setting the
            // button further apart than the other items.
            FilledTonalButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth().padding(top = Spacing.medium)){
                Text("Dismiss")
            }
        }
    }
}

@Preview
@Composable
private fun UnsuccessfulClockAttemptPreview() {
    RemoteClockingTheme {
        // The sample values, 1516 against 1000, show a case where the limit is exceeded.
        WeightLimitAlarmDialog(
            limit = 1000.0,
            actualNetWeight = 1516.0,
            onConfirm = {},
            onDismiss = {}
        )
    }
}
