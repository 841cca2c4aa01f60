package com.quavalia.core.domain.face

/** How many faces the detector boxed in a frame. */
enum class BoxPresence { None, One, Many }
