package com.quavalia.feature.home.presentation.homescreen

import androidx.lifecycle.viewModelScope
import com.quavalia.core.domain.lookup.LookupCategory
import kotlinx.coroutines.launch

// Handles the lookup search event from the view model
fun handleLookupSearchEvent(model: HomeScreenViewModel, event: LookupSearchEvent?) {
    // A null event resets the lookup state and reloads the categories. Both steps run in order
    // in one coroutine, so the reload starts only after the reset has finished.
    if (event == null) {
        model.viewModelScope.launch {
            resetLookupState(model)
            reloadLookupCategories(model)
        }
    } else {
        if (event.category == LookupCategory.Lookup1) {
            model.viewModelScope.launch { applyLookupEvent(model, event) }
            model.viewModelScope.launch { clearLookupSelection(model) }
        } else {
            model.viewModelScope.launch {
                clearLookupDetails(model)
                applyOtherLookupEvent(model, event)
            }
        }
    }
}
