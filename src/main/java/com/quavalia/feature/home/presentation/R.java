package com.quavalia.feature.home.presentation;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int cancel=0x7f070f01;

    private drawable() {
    }
  }

  public static final class string {
    public static int clock_in_out_disabled=0x7f0f0085;

    public static int error_piecework_quantity_too_high=0x7f0f00ff;

    public static int error_piecework_quantity_too_low=0x7f0f0100;

    public static int lbl_open_camera=0x7f0f0f01;

    public static int loading_lookups=0x7f0f016c;

    public static int lookup_supervisor_pin_incorrect=0x7f0f0178;

    public static int no_lookups_configured=0x7f0f01c7;

    public static int piecework_quantity_label=0x7f0f01d5;

    public static int piecework_quantity_locked=0x7f0f01d6;

    public static int scan_face=0x7f0f01df;

    public static int search_placeholder=0x7f0f01e2;

    public static int weighing_remove_weight=0x7f0f0f02;

    private string() {
    }
  }
}
