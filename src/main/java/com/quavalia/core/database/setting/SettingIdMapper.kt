/*
 * Translates between SettingId values and the snake_case string keys that SettingEntity uses as
 * its id, one table for each direction plus a throwing wrapper. The entity mappers call
 * toSettingName when building an entity and toSettingIdOrNull or toSettingId when reading one
 * back. For that round trip to work, the two tables must stay exact mirror images: every key one
 * writes must be matched by the other. Adding a new setting therefore means adding one line to
 * each table, with the same spelling in both.
 */
package com.quavalia.core.database.setting

import com.quavalia.core.domain.settings.SettingId

/**
 * The when has no else branch, so the compiler demands a case for every SettingId, and a new id
 * will not build until it gets a name here. Each string becomes the id of a SettingEntity, so
 * renaming one leaves entities saved under the old name unmatched by toSettingIdOrNull.
 */
fun SettingId.toSettingName(): String = when (this) {
    SettingId.DefaultOperationMode -> "default_operation_mode"
    SettingId.DisableClockInOut -> "disable_clock_in_out"
    SettingId.EnabledClockModes -> "enabled_clock_modes"
    SettingId.IdentificationMethodsUnits -> "identification_methods_units"
    SettingId.IdentificationMethodsTime -> "identification_methods_time"
    SettingId.LastSyncTimestamp -> "last_sync_timestamp"
    // The digit is attached straight to the word with no underscore before it, as in
    // lookup1_description and last_used_piecework_lookup1, so keys cannot be produced by a plain
    // camel-to-snake rule that splits digits off.
    SettingId.Lookup1Description -> "lookup1_description"
    SettingId.Lookup2Description -> "lookup2_description"
    SettingId.Lookup3Description -> "lookup3_description"
    SettingId.SupervisorFeaturesEnabled -> "supervisor_features_enabled"
    SettingId.SupervisorFeaturesLocked -> "supervisor_features_locked"
    SettingId.SupervisorPin -> "supervisor_pin"
    SettingId.PieceworkResetPoint -> "piecework_reset_point"
    SettingId.LastClockedEmployee -> "last_clocked_employee"
    SettingId.EnforceAccessControl -> "enforce_access_control"
    SettingId.AttendanceStateResetInterval -> "attendance_state_reset_interval"
    SettingId.MinTimeBetweenRecords -> "min_time_between_records"
    SettingId.LockPieceworkQuantity -> "lock_piecework_quantity"
    SettingId.LockLookups -> "lock_lookups"
    SettingId.PieceworkQuantity -> "piecework_quantity"
    SettingId.UseMultiDeviceTotals -> "use_multi_device_totals"
    SettingId.PeriodicSyncInterval -> "periodic_sync_interval"
    SettingId.IsOfflineOnly -> "is_offline_only"
    SettingId.WeighingDefaultDevice -> "weighing_default_device"
    SettingId.WeighingEnabled -> "weighing_enabled"
    SettingId.WeighingHighSensitivityModeEnabled -> "weighing_high_sensitivity_mode_enabled"
    SettingId.WeighingLimit -> "weighing_limit"
    SettingId.WeighingLimitAlarmEnabled -> "weighing_limit_alarm_enabled"
    SettingId.WeighingTareSample -> "weighing_tare_sample"
    SettingId.WeighingThreshold -> "weighing_threshold"
    SettingId.WeighingImposeWeightLimit -> "weighing_impose_weight_limit"
    SettingId.RememberLastLookups -> "remember_last_lookups"
    SettingId.LastUsedPieceworkLookup1 -> "last_used_piecework_lookup1"
    SettingId.LastUsedPieceworkLookup2 -> "last_used_piecework_lookup2"
    SettingId.LastUsedJobCostingLookup1 -> "last_used_job_costing_lookup1"
    SettingId.LastUsedJobCostingLookup2 -> "last_used_job_costing_lookup2"
    SettingId.LastUsedWeighingLookup1 -> "last_used_weighing_lookup1"
    SettingId.LastUsedWeighingLookup2 -> "last_used_weighing_lookup2"
    // These two keys leave out the word used that their ids carry, so LastUsedCameraDirection is
    // stored as last_camera_direction and LastUsedFlashEnabled as last_flash_enabled. The reverse
    // table matches this exact spelling, so any change must be made on both sides together.
    SettingId.LastUsedCameraDirection -> "last_camera_direction"
    SettingId.LastUsedFlashEnabled -> "last_flash_enabled"
    SettingId.ShowSecondsInHistoryView -> "show_seconds_in_history_view"
    SettingId.ClockStateEditEnabled -> "clock_state_edit_enabled"
    SettingId.DataRetentionPolicyDays -> "data_retention_policy_days"
    SettingId.TunableClockMissingSyncBloomFilterSizeHint -> "tunable_clock_missing_sync_bloom_filter_size_hint"
    SettingId.FaceMatchStrictness -> "face_match_strictness"
    SettingId.DeepfakeDetection -> "deepfake_detection"
}

/**
 * Matching is exact and case-sensitive, so Weighing_enabled, or a key with a trailing space,
 * yields null. Unlike the forward table, the else branch lets a missing entry compile without
 * complaint and return null. The entity is then silently dropped by toSettings or rejected by
 * toSetting.
 */
fun String.toSettingIdOrNull(): SettingId? = when (this) {
    "default_operation_mode" -> SettingId.DefaultOperationMode
    "disable_clock_in_out" -> SettingId.DisableClockInOut
    "enabled_clock_modes" -> SettingId.EnabledClockModes
    "identification_methods_units" -> SettingId.IdentificationMethodsUnits
    "identification_methods_time" -> SettingId.IdentificationMethodsTime
    "last_sync_timestamp" -> SettingId.LastSyncTimestamp
    "lookup1_description" -> SettingId.Lookup1Description
    "lookup2_description" -> SettingId.Lookup2Description
    "lookup3_description" -> SettingId.Lookup3Description
    "supervisor_features_enabled" -> SettingId.SupervisorFeaturesEnabled
    "supervisor_features_locked" -> SettingId.SupervisorFeaturesLocked
    "supervisor_pin" -> SettingId.SupervisorPin
    "piecework_reset_point" -> SettingId.PieceworkResetPoint
    "last_clocked_employee" -> SettingId.LastClockedEmployee
    "enforce_access_control" -> SettingId.EnforceAccessControl
    "attendance_state_reset_interval" -> SettingId.AttendanceStateResetInterval
    "min_time_between_records" -> SettingId.MinTimeBetweenRecords
    "lock_piecework_quantity" -> SettingId.LockPieceworkQuantity
    "lock_lookups" -> SettingId.LockLookups
    "piecework_quantity" -> SettingId.PieceworkQuantity
    "use_multi_device_totals" -> SettingId.UseMultiDeviceTotals
    "periodic_sync_interval" -> SettingId.PeriodicSyncInterval
    "is_offline_only" -> SettingId.IsOfflineOnly
    "weighing_default_device" -> SettingId.WeighingDefaultDevice
    "weighing_enabled" -> SettingId.WeighingEnabled
    "weighing_high_sensitivity_mode_enabled" -> SettingId.WeighingHighSensitivityModeEnabled
    "weighing_limit" -> SettingId.WeighingLimit
    "weighing_limit_alarm_enabled" -> SettingId.WeighingLimitAlarmEnabled
    "weighing_tare_sample" -> SettingId.WeighingTareSample
    "weighing_threshold" -> SettingId.WeighingThreshold
    "weighing_impose_weight_limit" -> SettingId.WeighingImposeWeightLimit
    "remember_last_lookups" -> SettingId.RememberLastLookups
    "last_used_piecework_lookup1" -> SettingId.LastUsedPieceworkLookup1
    "last_used_piecework_lookup2" -> SettingId.LastUsedPieceworkLookup2
    "last_used_job_costing_lookup1" -> SettingId.LastUsedJobCostingLookup1
    "last_used_job_costing_lookup2" -> SettingId.LastUsedJobCostingLookup2
    "last_used_weighing_lookup1" -> SettingId.LastUsedWeighingLookup1
    "last_used_weighing_lookup2" -> SettingId.LastUsedWeighingLookup2
    "last_camera_direction" -> SettingId.LastUsedCameraDirection
    "last_flash_enabled" -> SettingId.LastUsedFlashEnabled
    "show_seconds_in_history_view" -> SettingId.ShowSecondsInHistoryView
    "clock_state_edit_enabled" -> SettingId.ClockStateEditEnabled
    "data_retention_policy_days" -> SettingId.DataRetentionPolicyDays
    "tunable_clock_missing_sync_bloom_filter_size_hint" -> SettingId.TunableClockMissingSyncBloomFilterSizeHint
    "face_match_strictness" -> SettingId.FaceMatchStrictness
    "deepfake_detection" -> SettingId.DeepfakeDetection
    else -> null
}

/**
 * For callers that treat an unknown key as an error rather than skipping it. The thrown plain
 * Exception's message does not include the offending key.
 */
fun String.toSettingId(): SettingId = toSettingIdOrNull() ?: throw Exception("Invalid Setting ID")
