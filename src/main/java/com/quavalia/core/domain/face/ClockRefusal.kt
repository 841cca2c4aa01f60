/*
 * guidance maps each refusal to a ShownFaceWarning by name, so the names must match.
 */
package com.quavalia.core.domain.face

/** Why a face clock attempt was refused; mirrored on screen by ShownFaceWarning. */
enum class ClockRefusal {
    NotVisibleEnough,
    LivenessFailed,
    Deepfake,
    NotRecognized,
    FaceTooCovered,
}
