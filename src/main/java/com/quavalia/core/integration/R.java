package com.quavalia.core.integration;

public final class R {
  private R() {
  }
}
