package com.quavalia.core.data.face

/**
 * Anti-spoof and moire facts read off one tracker polling tick.
 *
 * @param antiSpoofReal real-person score, or null when absent.
 * @param antiSpoofFrames anti-spoof scores of individual frames.
 * @param moireMax strongest moire response over the frame.
 */
internal class SpoofReading(
    val antiSpoofReal: Float?,
    val antiSpoofFrames: List<Float>,
    val moireMax: Float,
)
