/*
 * Holds fixed composable lambdas in one object so each is created once and shared: a Refresh icon,
 * circular and linear progress indicators, empty lambdas, and a sample AutomaticUpdateCard. The
 * last lambda draws that sample card inside a Surface.
 */
package com.quavalia.feature.updates.presentation

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.presentation.designsystem.Refresh

internal object `ComposableSingletons$AutomaticUpdateCardKt` {
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative.
     */
    val `lambda$-725805756`: @Composable () -> Unit = {
        Icon(
            imageVector = Refresh,
            contentDescription = null,
        )
    }

    val `lambda$1828874106`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    /**
     * Draws nothing.
     */
    val `lambda$-197842284`: @Composable () -> Unit = {}

    val `lambda$1596962539`: @Composable () -> Unit = {
        LinearProgressIndicator()
    }

    val `lambda$1518972268`: @Composable () -> Unit = {}

    val `lambda$458106241`: @Composable () -> Unit = {
        LinearProgressIndicator()
    }

    val `lambda$-1484072224`: @Composable () -> Unit = {}

    /**
     * Dispatch ignores every action, so the card stays in CheckingForUpdate with zero download
     * progress and a zero fetched-at time.
     */
    val `lambda$785129515`: @Composable () -> Unit = {
        AutomaticUpdateCard(
            state = AutomaticUpdateState(
                processState = AutomaticUpdateProcessState.CheckingForUpdate,
                newVersionDownloaded = false,
                memorandumof2025RequiresDownload = false,
                displayUid = "TEST-123",
                downloadProgress = 0f,
                currentDataVersionSummary = "2.0.0",
                currentDataVersionFetchedAt = 0,
            ),
            dispatch = { },
        )
    }

    val `lambda$-1150509104`: @Composable () -> Unit = {
        Surface {
            // Calls the sample lambda rather than building a second card state.
            `lambda$785129515`()
        }
    }
}
