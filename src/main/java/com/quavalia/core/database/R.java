package com.quavalia.core.database;

public final class R {
  private R() {
  }
}
