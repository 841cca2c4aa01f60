/*
 * Models the settings screen's actions as one data class or object each. Typed setters pair a
 * SettingId with a Boolean, String, Int, Double or List<Int> value. Separate actions cover flash,
 * liveness and debug logging. Every debug logging or biometric debug file action carries an
 * Android Context.
 */
package com.quavalia.feature.settings.presentation

import android.content.Context
import com.quavalia.core.domain.settings.SettingId

/**
 * Sealed, so a when over these actions can be exhaustive without an else branch.
 */
sealed interface SettingsScreenAction {
    data class SetFlashEnabled(
        val value: Boolean,
    ) : SettingsScreenAction

    data class SetLivenessEnabled(val value: Boolean) : SettingsScreenAction

    data class SetDebugLogging(
        val context: Context,
        val value: Boolean,
    ) : SettingsScreenAction

    data class SetBooleanSettingValue(
        val id: SettingId,
        val value: Boolean,
    ) : SettingsScreenAction

    data class SetStringSettingValue(
        val id: SettingId,
        val value: String,
    ) : SettingsScreenAction

    data class SetIntegerSettingValue(
        val id: SettingId,
        val value: Int,
    ) : SettingsScreenAction

    data class SetDoubleSettingValue(
        val id: SettingId,
        val value: Double,
    ) : SettingsScreenAction

    data class SetIntegerListSetting(
        val id: SettingId,
        val value: List<Int>,
    ) : SettingsScreenAction

    data class ReadDebugLoggingSetting(
        val context: Context,
    ) : SettingsScreenAction

    data class SetBiometricDebugFiles(
        val context: Context,
        val value: Boolean,
    ) : SettingsScreenAction

    data class DeleteBiometricDebugFiles(
        val context: Context,
    ) : SettingsScreenAction

    data class ShareBiometricDebugFiles(
        val context: Context,
    ) : SettingsScreenAction

    /**
     * Actions with no payload are data objects, which compare equal by type and print their own
     * name.
     */
    data object ClearDebugNotice : SettingsScreenAction

    data object ClearPendingDebugShare : SettingsScreenAction
}
