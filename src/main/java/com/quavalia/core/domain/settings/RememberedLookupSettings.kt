package com.quavalia.core.domain.settings

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.lookup.LookupCategory

/**
 * Resolves the mode-specific remembered-lookup [SettingId] for a [ClockMode] and
 * [category].
 *
 * Returns null for Time & Attendance and for [LookupCategory.Lookup3], which are
 * not remembered.
 *
 * Reading order:
 *  - Mode (outer): TimeAttendance, Piecework, JobCosting, Weighing
 *  - Lookup (inner): Lookup1, Lookup2, Lookup3
 */
fun ClockMode.rememberedLookupSettingId(category: LookupCategory): SettingId? = when (this) {
    // Time & Attendance remembers no lookups, so every category gives null.
    ClockMode.TimeAttendance -> null
    // Each mode has its own keys, so one mode's last lookup never overwrites another's.
    ClockMode.Piecework -> when (category) {
        LookupCategory.Lookup1 -> SettingId.LastUsedPieceworkLookup1
        LookupCategory.Lookup2 -> SettingId.LastUsedPieceworkLookup2
        // Lookup3 is never remembered; the exhaustive when fails compilation if a new category is
        // added.
        LookupCategory.Lookup3 -> null
    }
    ClockMode.JobCosting -> when (category) {
        LookupCategory.Lookup1 -> SettingId.LastUsedJobCostingLookup1
        LookupCategory.Lookup2 -> SettingId.LastUsedJobCostingLookup2
        LookupCategory.Lookup3 -> null
    }
    ClockMode.Weighing -> when (category) {
        LookupCategory.Lookup1 -> SettingId.LastUsedWeighingLookup1
        LookupCategory.Lookup2 -> SettingId.LastUsedWeighingLookup2
        LookupCategory.Lookup3 -> null
    }
}
