/*
 * Seven head poses a registration can ask for; the two center poses are separate objects, so
 * returning to center after left differs from returning after right.
 */
package com.quavalia.core.domain.authenticator

sealed interface FaceRegistrationTargetProfile {
    data object ProfileForward : FaceRegistrationTargetProfile
    data object ProfileLeft : FaceRegistrationTargetProfile
    data object ProfileCenterAfterLeft : FaceRegistrationTargetProfile
    data object ProfileRight : FaceRegistrationTargetProfile
    data object ProfileCenterAfterRight : FaceRegistrationTargetProfile
    data object ProfileUp : FaceRegistrationTargetProfile
    data object ProfileDown : FaceRegistrationTargetProfile
}
