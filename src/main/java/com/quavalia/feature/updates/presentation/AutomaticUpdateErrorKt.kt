/*
 * Turns install failure reasons from the update service into presentation errors, and those errors
 * into localized text. The two functions chain: toAutomaticUpdateError picks the error kind, then
 * toUiText resolves it through a Context. JvmName fixes the class name Java callers see.
 */
@file:JvmName("AutomaticUpdateErrorKt")

package com.quavalia.feature.updates.presentation

import android.content.Context
import com.quavalia.feature.updates.domain.UpdateServiceInstallReason

/**
 * Maps each install reason one-to-one onto an error; as a when expression with no else it must
 * cover every reason, so a new reason needs a branch here.
 */
fun UpdateServiceInstallReason.toAutomaticUpdateError(): AutomaticUpdateError {
    return when (this) {
        UpdateServiceInstallReason.InvalidPackage -> AutomaticUpdateError.InvalidPackage
        UpdateServiceInstallReason.StorageFull -> AutomaticUpdateError.StorageFull
        UpdateServiceInstallReason.Aborted -> AutomaticUpdateError.InstallationAborted
        UpdateServiceInstallReason.Blocked -> AutomaticUpdateError.InstallationBlocked
        UpdateServiceInstallReason.Conflict -> AutomaticUpdateError.InstallationConflict
        UpdateServiceInstallReason.Incompatible -> AutomaticUpdateError.InstallationIncompatible
        UpdateServiceInstallReason.UnknownError -> AutomaticUpdateError.UnknownError
    }
}

/**
 * Looks up a string resource for each error through the given Context, so the text follows that
 * context's locale and configuration.
 */
fun AutomaticUpdateError.toUiText(
    context: Context,
): String {
    return when (this) {
        AutomaticUpdateError.InvalidPackage -> context.getString(
            R.string.error_package_invalid,
        )
        // Verification failure has its own message even though no install reason maps to it above.
        AutomaticUpdateError.VerificationFailed -> context.getString(
            R.string.error_package_verification,
        )
        AutomaticUpdateError.StorageFull -> context.getString(
            R.string.error_disk_full,
        )
        AutomaticUpdateError.InstallationAborted -> context.getString(
            R.string.error_installation_aborted,
        )
        AutomaticUpdateError.InstallationBlocked -> context.getString(
            R.string.error_installation_blocked,
        )
        AutomaticUpdateError.InstallationConflict -> context.getString(
            R.string.error_installation_conflict,
        )
        // Incompatible installs reuse the resource named for update compatibility.
        AutomaticUpdateError.InstallationIncompatible -> context.getString(
            R.string.error_update_not_compatible,
        )
        // The fallback message, used when the service gave UnknownError as the reason.
        AutomaticUpdateError.UnknownError -> context.getString(R.string.error_unknown)
    }
}
