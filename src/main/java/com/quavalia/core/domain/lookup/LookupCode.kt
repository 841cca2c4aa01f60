package com.quavalia.core.domain.lookup
