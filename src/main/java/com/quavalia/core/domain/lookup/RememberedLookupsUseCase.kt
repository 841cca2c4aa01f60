package com.quavalia.core.domain.lookup

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.rememberedLookupSettingId
import com.quavalia.core.domain.settings.toSettingValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * Resolves and persists the lookups that pre-populate new entries.
 * Resolving remembered lookups is gated by the [SettingId.RememberLastLookups] toggle.
 */
class RememberedLookupsUseCase(
    private val settingRepository: SettingRepository,
    private val lookupRepository: LookupRepository,
) {
    /**
     * Resolves the lookups to pre-fill for a new entry in the given [mode].
     *
     * Returns `null` when the feature is disabled. When enabled, each category falls
     * back to its first non-zero lookup when nothing valid is remembered.
     */
    suspend fun rememberedFor(mode: ClockMode): ResolvedLookups? = withContext(Dispatchers.IO) {
        // When disabled the result is null, not the fallback, so callers can tell "off" from
        // "nothing found".
        if (!isEnabled()) return@withContext null
        ResolvedLookups(
            lookup1 = resolve(mode, LookupCategory.Lookup1),
            lookup2 = resolve(mode, LookupCategory.Lookup2),
        )
    }

    /**
     * Returns the first non-zero lookup in each category, ignoring all persisted
     * state.
     */
    suspend fun firstNonZero(): ResolvedLookups = withContext(Dispatchers.IO) {
        ResolvedLookups(
            lookup1 = firstNonZeroIn(LookupCategory.Lookup1),
            lookup2 = firstNonZeroIn(LookupCategory.Lookup2),
        )
    }

    /**
     * Persists [lookup] as the last-selected value for the given [mode] and its category.
     * No-op when the lookup category has no backing setting.
     */
    suspend fun remember(mode: ClockMode, lookup: Lookup) = withContext(Dispatchers.IO) {
        // Matches resolve(): without a setting id there is nowhere to store the code.
        val id = mode.rememberedLookupSettingId(lookup.category) ?: return@withContext
        settingRepository.upsertSetting(
            setting = Setting(id, lookup.code.toSettingValue(), SettingType.String)
        )
    }

    /**
     * Only a stored true enables the feature; an unset or non-boolean value counts as disabled.
     */
    private suspend fun isEnabled(): Boolean =
        settingRepository.getSetting(SettingId.RememberLastLookups).valueAsBoolean == true

    private suspend fun resolve(mode: ClockMode, category: LookupCategory): Lookup? {
        // A category with no backing setting never reads persisted state and always uses the
        // fallback.
        val id = mode.rememberedLookupSettingId(category) ?: return firstNonZeroIn(category)
        // A missing value becomes empty, so it skips the repository query just like a blank code.
        val code = settingRepository.getSetting(id).valueAsString.orEmpty()
        val remembered = if (code.isBlank()) {
            null
        } else {
            lookupRepository.getByCode(category, code)
        }
        // Valid remembered code wins; otherwise fall back to the first non-zero
        // lookup.
        val valid = remembered?.takeIf { !it.isZero && !it.isDeleted }
        return valid ?: firstNonZeroIn(category)
    }

    /**
     * The repository's first value is checked again, so a zero lookup is never returned. Yields
     * null when the flow emits nothing or its first lookup is zero.
     */
    private suspend fun firstNonZeroIn(category: LookupCategory): Lookup? =
        lookupRepository.getFirstNonZeroLookup(category).firstOrNull()
            ?.takeUnless { it.isZero }
}
