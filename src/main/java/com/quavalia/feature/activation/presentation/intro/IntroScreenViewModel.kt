package com.quavalia.feature.activation.presentation.intro

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.quavalia.core.domain.usecases.GetCopyrightInformationUseCase

class IntroScreenViewModel(
    getCopyrightInformationUseCase: GetCopyrightInformationUseCase
) : ViewModel() {

    var state by mutableStateOf(
        IntroScreenState(
            copyrightText = getCopyrightInformationUseCase.execute()
        )
    )
        /**
         * Outside code can read state, but only this view model can replace it.
         */
        private set

}
