/*
 * Sets the clocking service's Lookup1 and then Lookup2 from the saved last-used settings. For each
 * category, a saved code is resolved through the lookup repository. An empty setting, an unknown
 * code or a zero lookup falls back to the first non-zero lookup of that category.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.settings.SettingId

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun HomeScreenViewModel.loadLastUsedLookups() {
    val lastUsedLookup1Setting = settingRepository.getSetting(SettingId.LastUsedLookup1)
    if (lastUsedLookup1Setting.value.isEmpty()) {
        // Only the first value the flow emits is used; if it emits none, Lookup1 stays unchanged.
        lookupRepository.getFirstNonZeroLookup(LookupCategory.Lookup1).firstOrNull()?.let {
            clockingService.updateLookup1(it)
        }
    } else {
        val lastUsedLookup1 =
            lookupRepository.getByCode(LookupCategory.Lookup1, lastUsedLookup1Setting.value)
        // A matching lookup is still rejected when it is zero, so the fallback below applies.
        if (lastUsedLookup1 != null && !lastUsedLookup1.isZero()) {
            clockingService.updateLookup1(lastUsedLookup1)
        } else {
            lookupRepository
                .getFirstNonZeroLookup(LookupCategory.Lookup1)
                .firstOrNull()
                ?.let { clockingService.updateLookup1(it) }
        }
    }

    // Last used Lookup2
    val lastUsedLookup2Setting = settingRepository.getSetting(SettingId.LastUsedLookup2)
    if (lastUsedLookup2Setting.value.isEmpty()) {
        lookupRepository.getFirstNonZeroLookup(LookupCategory.Lookup2).firstOrNull()?.let {
            clockingService.updateLookup2(it)
        }
    } else {
        val lastUsedLookup2 =
            lookupRepository.getByCode(LookupCategory.Lookup2, lastUsedLookup2Setting.value)
        // This mirrors the Lookup1 rule: null or zero means the first non-zero Lookup2 is used
        // instead.
        if (lastUsedLookup2 != null && !lastUsedLookup2.isZero()) {
            clockingService.updateLookup2(lastUsedLookup2)
        } else {
            lookupRepository
                .getFirstNonZeroLookup(LookupCategory.Lookup2)
                .firstOrNull()
                ?.let { clockingService.updateLookup2(it) }
        }
    }
}
