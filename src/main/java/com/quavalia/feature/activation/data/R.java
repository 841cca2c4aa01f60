package com.quavalia.feature.activation.data;

public final class R {
  private R() {
  }
}
