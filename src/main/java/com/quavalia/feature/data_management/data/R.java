package com.quavalia.feature.data_management.data;

public final class R {
  private R() {
  }
}
