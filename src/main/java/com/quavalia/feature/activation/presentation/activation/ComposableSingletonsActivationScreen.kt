/*
 * Holds composable content as top-level values, which Kotlin initializes once, and which show the
 * activation screens in fixed states. Each no-argument lambda puts a Scaffold around one
 * PaddingValues lambda, and Scaffold calls that lambda with the padding it computes. The screens
 * are shown idle, activating and in the MDM form, and a separate layout draws the MDM heading with
 * a centred progress spinner.
 */
package com.quavalia.feature.activation.presentation.activation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.feature.activation.presentation.R

/**
 * The events passed to onEvent are discarded, so only the isActivating = false layout is shown.
 */
internal val lambda448328094: @Composable ((PaddingValues) -> Unit) = { paddingValues ->
    ActivationScreen(state = ActivationState(isActivating = false), onAction = {})
}

/**
 * Passes the idle-state screen lambda above to Scaffold as its content.
 */
internal val lambda817977041: @Composable (() -> Unit) = {
    Scaffold(
        content = lambda448328094,
    )
}

/**
 * Same as the other ActivationScreen lambda except isActivating = true.
 */
internal val lambda346727970: @Composable ((PaddingValues) -> Unit) = { paddingValues ->
    ActivationScreen(state = ActivationState(isActivating = true), onAction = {})
}

/**
 * Wires the activating-state lambda the same way, so only the isActivating flag differs between
 * the two results.
 */
internal val lambda2145243987: @Composable (() -> Unit) = {
    Scaffold(
        content = lambda346727970,
    )
}

/**
 * MDMActivationScreen takes no arguments here, so the padding it receives goes unused.
 */
internal val lambda1675527446: @Composable ((PaddingValues) -> Unit) = { paddingValues ->
    MDMActivationScreen()
}

internal val lambda1593072901: @Composable (() -> Unit) = {
    Scaffold(
        content = lambda1675527446,
    )
}

/**
 * The RowScope receiver lets this label be passed where row content is expected, such as a
 * Material3 Button's content slot.
 */
internal val lambda1430197696: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.buttton_text_network_settings),
    )
}

/**
 * The Scaffold padding is applied before fillMaxSize, and Spacing.medium is applied after it, so
 * the medium margin sits inside the Scaffold insets.
 */
internal val lambda950584794: @Composable ((PaddingValues) -> Unit) = { paddingValues ->
    Column(
        modifier = Modifier
            .padding(paddingValues)
            .fillMaxSize()
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TitleText(text = stringResource(id = R.string.mdm_activation_heading))
        SubtitleText(text = stringResource(id = R.string.mdm_activation_subtitle))
        // With weight(1f), this column takes all height left after the title and subtitle, and
        // Arrangement.Center places the spinner and label in the middle of that space.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator()
            // The outer spacedBy does not reach inside this inner column, so this Spacer is what
            // separates the spinner from its label.
            Spacer(modifier = Modifier.size(Spacing.medium))
            Text(text = stringResource(id = R.string.activating))
        }
    }
}
