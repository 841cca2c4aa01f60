package com.quavalia.core.domain.face

/** An instruction asking the person to lean left, right or closer. */
enum class LeanPrompt { LeanLeft, LeanRight, LeanCloser }
