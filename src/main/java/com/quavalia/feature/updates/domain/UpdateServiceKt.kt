package com.quavalia.feature.updates.domain
