/*
 * Feeds each face verification status that a flow emits into the home screen state, replacing only
 * that field on a copy.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.authenticator.FaceVerificationStatus

import kotlinx.coroutines.flow.FlowCollector

internal class FaceVerificationStatusCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<FaceVerificationStatus> {
    override suspend fun emit(value: FaceVerificationStatus) {
        viewModel.state = viewModel.state.copy(
            faceVerificationStatus = value,
        )
    }
}
