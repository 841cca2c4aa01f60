package com.quavalia.core.domain.clock
