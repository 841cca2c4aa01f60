package com.quavalia.feature.updates.data;

public final class R {
    private R() {
    }
}
