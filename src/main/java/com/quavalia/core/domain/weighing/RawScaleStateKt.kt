@file:JvmName("RawScaleStateKt")

package com.quavalia.core.domain.weighing

fun String.parseToRawScaleState(): RawScaleState {
    // Shorter non-empty input lets substring errors propagate to the caller
    if (this.isEmpty()) {
         return RawScaleState() // Return default if input is empty
    }

    // Index 0 is unused. Indices 1-4 are flags, 5-11 the weight, and 12 onward the unit.
    val isTare = this[1] == 'T'
    val isZeroed = this[2] == 'Z'
    val isHold = this[3] == 'H'
    val isStable = this[4] == 'S'
    val rawWeightValue = this.substring(5, 12).trim().toDoubleOrNull() ?: 0.0 // Parse weight value, default to 0 if invalid
    val unit = this.substring(12).lowercase().trim() // Get unit

    val weight = when (unit) {
        "lb" -> {
            // For example, 10 lb becomes 4.535924 kg.
            rawWeightValue * 0.4535924
        }
        "un" -> {
            rawWeightValue * 0.10197
        }
        else -> {
            // Any other unit, including none, keeps the parsed value unconverted.
            rawWeightValue // Use the parsed weight value as is
        }
    }

    // Other weight fields are left at 0.0
    return RawScaleState(weight, 0.0, 0.0, isTare, isZeroed, isHold, isStable)
}
