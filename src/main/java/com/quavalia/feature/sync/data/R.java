package com.quavalia.feature.sync.data;

public final class R {
    private R() {
    }
}
