package com.quavalia.feature.updates.domain

import java.time.Instant

/**
 * Branch order matters: release age is checked only for an automatic check on mobile data. Off
 * mobile data, the user is always prompted.
 */
internal fun decideUpdateGate(
    manifest: UpdateManifest,
    source: UpdateCheckSource,
    isOnMobileData: Boolean,
    now: Instant,
): UpdateGateOutcome =
    when {
        // Not on mobile data: ask the user to confirm the download.
        !isOnMobileData -> UpdateGateOutcome.ShowConfirmationPrompt

        // On mobile data, a manual check advises the user but doesn't block them.
        source == UpdateCheckSource.Manual -> UpdateGateOutcome.ShowMeteredAdvisory

        // Force the download if the update is old enough.
        manifest.isForcedOnMeteredNetwork(now) -> UpdateGateOutcome.ForceDownload

        // The automatic check doesn't download on mobile data.
        else -> UpdateGateOutcome.ShowMeteredBlockedMessage
    }
