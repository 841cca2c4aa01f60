package com.quavalia.core.domain.authenticator

// Enum used to choose which warning value to display on the ui
enum class ShownFaceWarning {
    /**
     * Reaches the UI through FaceVerificationFrameAssessmentResult.Warning; reordering entries
     * changes their ordinals.
     */
    NotVisibleEnough,
    LivenessFailed,
    FaceTooCovered,
    NotRecognized,
    Deepfake,
    SpoofLockedStepAway,
    MoveOutOfSunlight,
}
