/*
 * Supplies the factory default for each setting id: a single exhaustive when builds a Setting from
 * the id, a value already encoded as a string by the toSettingValue extensions, and the
 * SettingType that tells readers how to parse that string back. Clock modes and authentication
 * methods are first turned into their stored codes through fromClockMode and
 * fromAuthenticationTemplateType and then encoded. Every default except the sync timestamp is a
 * constant, so repeated calls give equal values for those ids.
 */
package com.quavalia.core.domain.settings

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.fromAuthenticationTemplateType

import java.time.ZonedDateTime

/**
 * Builds a fresh Setting on every call and saves nothing itself; it never reads stored values, so
 * the result does not depend on what is already persisted.
 */
fun getSettingDefault(
    id: SettingId
): Setting {
    // The when is used as an expression with no else branch, so it must cover every SettingId;
    // adding an id without a default here fails compilation rather than at runtime.
    return when (id) {
        // The four clock modes are converted to codes and joined with commas, so the stored value
        // is a comma-separated list in exactly this order, which matches the IntegerList type.
        SettingId.EnabledClockModes -> Setting(
            id,
            listOf(
                ClockMode.TimeAttendance.fromClockMode(),
                ClockMode.Piecework.fromClockMode(),
                ClockMode.Weighing.fromClockMode(),
                ClockMode.JobCosting.fromClockMode(),
            ).toSettingValue(),
            SettingType.IntegerList
        )

        SettingId.DisableClockInOut -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        // A single mode code stored as plain decimal text, hence Integer rather than IntegerList.
        SettingId.DefaultOperationMode -> Setting(
            id,
            ClockMode.TimeAttendance.fromClockMode().toSettingValue(),
            SettingType.Integer
        )

        // The time and units identification ids get identical NFC defaults here but remain
        // separate settings.
        SettingId.IdentificationMethodsTime -> Setting(
            id,
            EmployeeAuthenticationMethod.Nfc.fromAuthenticationTemplateType()
                .toSettingValue(),
            SettingType.Integer
        )

        SettingId.IdentificationMethodsUnits -> Setting(
            id,
            EmployeeAuthenticationMethod.Nfc.fromAuthenticationTemplateType()
                .toSettingValue(),
            SettingType.Integer
        )

        // Unlike the other branches, this value is the current time at the moment of the call, in
        // ZonedDateTime's ISO-style text with offset and zone, so two calls give different
        // defaults; the raw string needs no toSettingValue.
        SettingId.LastSyncTimestamp -> Setting(
            id,
            ZonedDateTime.now().toString(),
            SettingType.String
        )

        SettingId.Lookup1Description -> Setting(
            id,
            "Lookup 1".toSettingValue(),
            SettingType.String
        )

        SettingId.Lookup2Description -> Setting(
            id,
            "Lookup 2".toSettingValue(),
            SettingType.String
        )

        SettingId.Lookup3Description -> Setting(
            id,
            "Lookup 3".toSettingValue(),
            SettingType.String
        )

        SettingId.SupervisorFeaturesEnabled -> Setting(
            id,
            true.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.SupervisorFeaturesLocked -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.SupervisorPin -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        // Kept as hours:minutes text rather than a number, so code that needs a time of day must
        // parse the String itself.
        SettingId.PieceworkResetPoint -> Setting(
            id,
            "23:59".toSettingValue(),
            SettingType.String
        )

        SettingId.LastClockedEmployee -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.EnforceAccessControl -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        // Integers become their decimal text, so 13 is stored as "13" and must be read back with
        // the Integer type.
        SettingId.AttendanceStateResetInterval -> Setting(
            id,
            13.toSettingValue(),
            SettingType.Integer
        )

        SettingId.MinTimeBetweenRecords -> Setting(
            id,
            60.toSettingValue(),
            SettingType.Integer
        )

        SettingId.LockPieceworkQuantity -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.LockLookups -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        // Doubles use Double.toString, so 1.0 is stored as "1.0", not "1"; parsing that text as an
        // integer would fail, which is why these entries are typed Double.
        SettingId.PieceworkQuantity -> Setting(
            id,
            1.0.toSettingValue(),
            SettingType.Double
        )

        SettingId.UseMultiDeviceTotals -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.PeriodicSyncInterval -> Setting(
            id,
            10.toSettingValue(),
            SettingType.Integer
        )

        SettingId.IsOfflineOnly -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.ShowSecondsInHistoryView -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.ClockStateEditEnabled -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.WeighingDefaultDevice -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.WeighingEnabled -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.WeighingThreshold -> Setting(
            id,
            3.0.toSettingValue(),
            SettingType.Double
        )

        SettingId.WeighingLimit -> Setting(
            id,
            10.0.toSettingValue(),
            SettingType.Double
        )

        SettingId.WeighingLimitAlarmEnabled -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.WeighingTareSample -> Setting(
            id,
            0.0.toSettingValue(),
            SettingType.Double
        )

        SettingId.WeighingHighSensitivityModeEnabled -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.WeighingImposeWeightLimit -> Setting(
            id,
            true.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.RememberLastLookups -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.LastUsedPieceworkLookup1 -> Setting(
            id,
            ""
                .toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedPieceworkLookup2 -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedJobCostingLookup1 -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedJobCostingLookup2 -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedWeighingLookup1 -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedWeighingLookup2 -> Setting(
            id,
            "".toSettingValue(),
            SettingType.String
        )

        // Among the LastUsed string settings, this is the only one that starts with non-empty
        // text.
        SettingId.LastUsedCameraDirection -> Setting(
            id,
            "front".toSettingValue(),
            SettingType.String
        )

        SettingId.LastUsedFlashEnabled -> Setting(
            id,
            false.toSettingValue(),
            SettingType.Boolean
        )

        SettingId.DataRetentionPolicyDays -> Setting(
            id,
            7.toSettingValue(),
            SettingType.Integer
        )

        SettingId.TunableClockMissingSyncBloomFilterSizeHint -> Setting(
            id,
            100.toSettingValue(),
            SettingType.Integer
        )

        SettingId.FaceMatchStrictness -> Setting(
            id,
            0.5.toSettingValue(),
            SettingType.Double
        )

        // Stored as "true"; this, SupervisorFeaturesEnabled and WeighingImposeWeightLimit are the
        // only Boolean settings that default to true, and every other Boolean starts false.
        SettingId.DeepfakeDetection -> Setting(
            id,
            true.toSettingValue(),
            SettingType.Boolean
        )
    }
}
