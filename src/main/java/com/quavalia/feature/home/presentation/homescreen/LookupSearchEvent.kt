package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

/** Event emitted when a lookup search should be performed. */
data class LookupSearchEvent(
    val category: LookupCategory,
    val searchValue: String,
)
