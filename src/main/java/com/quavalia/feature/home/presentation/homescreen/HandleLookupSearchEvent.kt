package com.quavalia.feature.home.presentation.homescreen

import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.lookup.LookupCategory
import kotlinx.coroutines.launch

// Handles the lookup search event from the view model
fun handleLookupSearchEvent(model: HomeScreenViewModel, event: LookupSearchEvent?) {
    // A null event resets the lookup state and reloads the categories. Each step runs in its own
    // coroutine, so the steps can interleave once one suspends.
    if (event == null) {
        model.viewModelScope.launch { resetLookupState(model) }
        model.viewModelScope.launch { reloadLookupCategories(model) }
    } else {
        if (event.category == LookupCategory.Lookup1) {
            model.viewModelScope.launch { applyLookupEvent(model, event) }
            model.viewModelScope.launch { clearLookupSelection(model) }
        } else {
            model.viewModelScope.launch { clearLookupDetails(model) }
            model.viewModelScope.launch { applyOtherLookupEvent(model, event) }
        }
    }
}
