package com.quavalia.core.domain.face
