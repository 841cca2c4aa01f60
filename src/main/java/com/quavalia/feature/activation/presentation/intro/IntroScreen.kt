package com.quavalia.feature.activation.presentation.intro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.ChevronRight
import com.quavalia.core.presentation.designsystem.components.AnimatedLogo
import com.quavalia.core.presentation.designsystem.components.BodyText
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.designsystem.components.SubtitleText
import com.quavalia.core.presentation.designsystem.components.TitleText
import com.quavalia.feature.activation.presentation.R
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun IntroScreenRoot(
    viewModel: IntroScreenViewModel = koinViewModel(),
    onNextClick: () -> Unit,
) {
    val state = viewModel.state

    IntroScreen(
        state = state,
        onAction = { action ->
            when (action) {
                // The next step is passed to the caller instead of the view model, so navigation
                // stays outside this screen.
                IntroAction.OnNextClick -> onNextClick()
            }
        },
    )
}

@Composable
fun IntroScreen(
    state: IntroScreenState,
    onAction: (IntroAction) -> Unit,
) {
    Scaffold {
        // padding(it) applies the Scaffold's inner padding first, then the medium spacing;
        // SpaceBetween keeps the logo at the top and the button at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .padding(Spacing.medium),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimatedLogo(modifier = Modifier.size(96.dp))

            // weight(1f) gives this column all height left after the logo and button, so the texts
            // centre in the middle area.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TitleText(stringResource(R.string.activation_intro_welcome_heading))
                SubtitleText(stringResource(R.string.activation_intro_welcome_body))
                BodyText(stringResource(R.string.activation_intro_welcome_disclaimer))
                Text(
                    text = state.copyrightText,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }

            RCActionButton(
                text = stringResource(R.string.activation_intro_continue_button),
                icon = ChevronRight,
                onClick = { onAction(IntroAction.OnNextClick) },
            )
        }
    }
}

@Preview
@Composable
private fun IntroScreenPreview() {
    RemoteClockingTheme {
        IntroScreen(
            state = IntroScreenState(
                copyrightText = "© Example Corp",
            ),
            onAction = {},
        )
    }
}
