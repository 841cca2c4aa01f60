/*
 * Models user events on the intro screen; the only event is a Next tap.
 */
package com.quavalia.feature.activation.presentation.intro

sealed interface IntroAction {
    data object OnNextClick: IntroAction
}
