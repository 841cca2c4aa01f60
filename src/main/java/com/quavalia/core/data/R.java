package com.quavalia.core.data;

public final class R {
  private R() {
  }
}
