package com.quavalia.feature.activation.presentation.intro

data class IntroScreenState(val copyrightText: String)
