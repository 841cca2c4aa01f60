package com.quavalia.feature.clock_history.presentation;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_edit=0x7f070099;

    private drawable() {
    }
  }

  public static final class string {
    public static int clock_history_screen_title=0x7f0f0084;

    public static int clock_state_edit_action=0x7f0f0099;

    public static int clock_state_edit_cancel=0x7f0f009a;

    public static int clock_state_edit_needs_pin=0x7f0f009b;

    public static int clock_state_edit_other_device=0x7f0f009c;

    public static int clock_state_edit_pin_incorrect=0x7f0f009d;

    public static int clock_state_edit_refused=0x7f0f009e;

    public static int clock_state_edit_refused_other_device=0x7f0f009f;

    public static int clock_state_edit_refused_pay_period=0x7f0f00a0;

    public static int clock_state_edit_save=0x7f0f00a1;

    public static int clock_state_edit_save_failed=0x7f0f00a2;

    public static int clock_state_edit_title=0x7f0f00a3;

    public static int clock_state_edited_badge=0x7f0f00a4;

    public static int clock_state_general=0x7f0f00a5;

    public static int clock_state_in=0x7f0f00a6;

    public static int clock_state_original=0x7f0f00a7;

    public static int clock_state_original_and_new=0x7f0f00a8;

    public static int clock_state_out=0x7f0f00a9;

    public static int loading=0x7f0f016b;

    public static int source_other_device=0x7f0f01f9;

    public static int source_this_device=0x7f0f01fa;

    private string() {
    }
  }
}
