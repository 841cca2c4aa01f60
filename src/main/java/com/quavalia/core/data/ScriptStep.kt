/*
 * Defines the fixed order of head poses for face registration and the target profile each pose
 * maps to. Callers begin at FaceDevice, call next() to advance, and use profile() to get the
 * target profile for the current step.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.FaceRegistrationTargetProfile

internal enum class ScriptStep { FaceDevice, TurnLeft, CenterAfterLeft, TurnRight, CenterAfterRight, LookUp, LookDown;
    fun next(): ScriptStep? = when (this) {
        FaceDevice        -> TurnLeft
        TurnLeft          -> CenterAfterLeft
        CenterAfterLeft   -> TurnRight
        TurnRight         -> CenterAfterRight
        CenterAfterRight  -> LookUp
        LookUp            -> LookDown
        // LookDown is the seventh and last step, so null tells the caller the script is finished.
        LookDown          -> null
    }
    fun profile(): FaceRegistrationTargetProfile = when (this) {
        FaceDevice       -> FaceRegistrationTargetProfile.ProfileForward
        TurnLeft         -> FaceRegistrationTargetProfile.ProfileLeft
        CenterAfterLeft  -> FaceRegistrationTargetProfile.ProfileCenterAfterLeft
        TurnRight        -> FaceRegistrationTargetProfile.ProfileRight
        CenterAfterRight -> FaceRegistrationTargetProfile.ProfileCenterAfterRight
        LookUp           -> FaceRegistrationTargetProfile.ProfileUp
        LookDown         -> FaceRegistrationTargetProfile.ProfileDown
    }
}
