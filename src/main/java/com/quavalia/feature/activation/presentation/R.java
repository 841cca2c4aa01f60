package com.quavalia.feature.activation.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int authentication_dialog_title = 2131689558;
    public static int deprovision_body = 2131689679;
    public static int deprovision_confirm_button = 2131689680;
    public static int deprovision_dialog_title = 2131689681;
    public static int deprovision_dismiss_button = 2131689682;
    public static int deprovision_unsynced_warning = 2131689683;
    public static int activating = 2131689513;
    public static int activation_heading = 2131689514;
    public static int activation_subtitle = 2131689531;
    public static int activation_success = 2131689532;
    public static int mdm_activation_heading = 2131689916;
    public static int mdm_activation_subtitle = 2131689917;
    public static int buttton_text_network_settings = 2131689581;
    public static int camera_permission_error_message = 2131689589;
    public static int confirm = 2131689663;
    public static int dismiss = 2131689692;
    public static int enable_camera_permissions = 2131689706;
    public static int activation_intro_continue_button = 2131689515;
    public static int activation_intro_welcome_body = 2131689516;
    public static int activation_intro_welcome_disclaimer = 2131689517;
    public static int activation_intro_welcome_heading = 2131689518;
    public static int activation_permissions_bluetooth_description = 2131689519;
    public static int activation_permissions_bluetooth_title = 2131689520;
    public static int activation_permissions_body = 2131689521;
    public static int activation_permissions_camera_description = 2131689522;
    public static int activation_permissions_camera_heading = 2131689523;
    public static int activation_permissions_heading = 2131689524;
    public static int activation_permissions_location_description = 2131689525;
    public static int activation_permissions_location_heading = 2131689526;
    public static int activation_permissions_package_install_description = 2131689527;
    public static int activation_permissions_package_install_heading = 2131689528;
    public static int activation_permissions_storage_description = 2131689529;
    public static int activation_permissions_storage_heading = 2131689530;
    public static int lockout_button_factory_reset = 2131689842;
    public static int lockout_button_reenroll = 2131689843;
    public static int lockout_deactivated_body = 2131689844;
    public static int lockout_deactivated_title = 2131689845;
    public static int lockout_reenroll_required_body = 2131689846;
    public static int lockout_reenroll_required_title = 2131689847;
    public static int label_deactivate_device = 2131689794;
    public static int label_deactivate_device_description = 2131689795;
    public static int setup_complete_body = 2131689970;
    public static int setup_complete_title = 2131689971;
  }
}
