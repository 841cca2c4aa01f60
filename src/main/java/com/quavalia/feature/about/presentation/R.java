package com.quavalia.feature.about.presentation;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int cert = 2131165285;
  }

  public static final class string {
    private string() {
    }

    public static int device_type_managed_device = 2131689685;
    public static int device_type_standalone_device = 2131689686;
    public static int device_type_unmanaged_device = 2131689687;
    public static int label_application_details = 2131689786;
    public static int label_application_details_description = 2131689787;
    public static int screen_title = 2131689952;
  }
}
