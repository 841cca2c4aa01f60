package com.quavalia.feature.dev_menu.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    public static int dev_menu_screen_title=0x7f0f00d4;

    private string() {
    }
  }
}
