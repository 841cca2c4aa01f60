package com.quavalia.core.api;

public final class R {
  private R() {
  }
}
