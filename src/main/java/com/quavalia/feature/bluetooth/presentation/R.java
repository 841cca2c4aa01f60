package com.quavalia.feature.bluetooth.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int bluetooth_setup_screen_title = 2131689570;
    public static int bluetooth_state_description_connected = 2131689571;
    public static int bluetooth_state_description_disabled = 2131689572;
    public static int bluetooth_state_description_enabled = 2131689573;
    public static int bluetooth_state_description_searching = 2131689574;
    public static int bluetooth_state_description_unsupported = 2131689575;
    public static int bluetooth_state_title_connected = 2131689576;
    public static int bluetooth_state_title_disabled = 2131689577;
    public static int bluetooth_state_title_enabled = 2131689578;
    public static int bluetooth_state_title_searching = 2131689579;
    public static int bluetooth_state_title_unsupported = 2131689580;
  }
}
