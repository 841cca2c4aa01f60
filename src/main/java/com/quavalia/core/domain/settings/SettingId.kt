/*
 * Defines a closed set of singleton keys that identify individual settings, plus a hand-maintained
 * list of every key. Code that reads or writes settings can switch over SettingId exhaustively,
 * because the interface is sealed. It can also iterate SettingId.entries to visit each key in
 * declaration order. The two only stay in step if every new key is added both as an object below
 * and to entries.
 */
package com.quavalia.core.domain.settings

/**
 * Being sealed, all implementations live in this module, so a when over a SettingId needs no else
 * branch once every object is covered, and adding a key turns incomplete whens into compile
 * errors.
 */
sealed interface SettingId {
    /**
     * Each key is a data object, so exactly one instance exists, equality is identity, and
     * toString yields the bare name, for example SupervisorPin prints as "SupervisorPin".
     */
    data object SupervisorPin : SettingId
    data object SupervisorFeaturesEnabled : SettingId
    data object SupervisorFeaturesLocked : SettingId
    data object LastSyncTimestamp : SettingId
    data object LastClockedEmployee : SettingId
    data object EnabledClockModes : SettingId
    data object DisableClockInOut : SettingId
    data object DefaultOperationMode : SettingId
    data object IdentificationMethodsTime : SettingId
    data object IdentificationMethodsUnits : SettingId
    data object Lookup1Description : SettingId
    data object Lookup2Description : SettingId
    data object Lookup3Description : SettingId
    data object PieceworkResetPoint : SettingId
    data object EnforceAccessControl : SettingId
    data object AttendanceStateResetInterval : SettingId
    data object MinTimeBetweenRecords : SettingId
    data object LockPieceworkQuantity : SettingId
    data object LockLookups : SettingId
    data object PieceworkQuantity : SettingId
    data object UseMultiDeviceTotals : SettingId
    data object PeriodicSyncInterval : SettingId
    data object IsOfflineOnly : SettingId
    data object ShowSecondsInHistoryView : SettingId
    data object ClockStateEditEnabled : SettingId
    data object WeighingDefaultDevice : SettingId
    data object WeighingEnabled : SettingId
    data object WeighingThreshold : SettingId
    data object WeighingLimit : SettingId
    data object WeighingTareSample : SettingId
    data object WeighingLimitAlarmEnabled : SettingId
    data object WeighingHighSensitivityModeEnabled : SettingId
    data object WeighingImposeWeightLimit : SettingId
    data object RememberLastLookups : SettingId
    data object LastUsedPieceworkLookup1 : SettingId
    data object LastUsedPieceworkLookup2 : SettingId
    data object LastUsedJobCostingLookup1 : SettingId
    data object LastUsedJobCostingLookup2 : SettingId
    data object LastUsedWeighingLookup1 : SettingId
    data object LastUsedWeighingLookup2 : SettingId
    data object LastUsedCameraDirection : SettingId
    data object LastUsedFlashEnabled : SettingId
    data object DataRetentionPolicyDays : SettingId
    data object FaceMatchStrictness : SettingId
    data object DeepfakeDetection : SettingId
    /**
     * Last declared key, and correspondingly the last element of entries.
     */
    data object TunableClockMissingSyncBloomFilterSizeHint : SettingId

    /**
     * Placing the list in the companion lets callers write SettingId.entries, mirroring the
     * entries property of an enum.
     */
    companion object {
        /**
         * Holds all 46 keys in the same order as the declarations above, built once when the
         * companion initializes and typed as a read-only List. Nothing in the language links it to
         * the sealed hierarchy, so a key declared above but omitted here still satisfies
         * exhaustive whens yet is skipped by anything iterating entries.
         */
        val entries: List<SettingId> = listOf(
            SupervisorPin,
            SupervisorFeaturesEnabled,
            SupervisorFeaturesLocked,
            LastSyncTimestamp,
            LastClockedEmployee,
            EnabledClockModes,
            DisableClockInOut,
            DefaultOperationMode,
            IdentificationMethodsTime,
            IdentificationMethodsUnits,
            Lookup1Description,
            Lookup2Description,
            Lookup3Description,
            PieceworkResetPoint,
            EnforceAccessControl,
            AttendanceStateResetInterval,
            MinTimeBetweenRecords,
            LockPieceworkQuantity,
            LockLookups,
            PieceworkQuantity,
            UseMultiDeviceTotals,
            PeriodicSyncInterval,
            IsOfflineOnly,
            ShowSecondsInHistoryView,
            ClockStateEditEnabled,
            WeighingDefaultDevice,
            WeighingEnabled,
            WeighingThreshold,
            WeighingLimit,
            WeighingTareSample,
            WeighingLimitAlarmEnabled,
            WeighingHighSensitivityModeEnabled,
            WeighingImposeWeightLimit,
            RememberLastLookups,
            LastUsedPieceworkLookup1,
            LastUsedPieceworkLookup2,
            LastUsedJobCostingLookup1,
            LastUsedJobCostingLookup2,
            LastUsedWeighingLookup1,
            LastUsedWeighingLookup2,
            LastUsedCameraDirection,
            LastUsedFlashEnabled,
            DataRetentionPolicyDays,
            FaceMatchStrictness,
            DeepfakeDetection,
            TunableClockMissingSyncBloomFilterSizeHint
        )
    }
}
