package com.quavalia.feature.settings.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    public static int attendance_state_reset_interval_description=0x7f0f0054;

    public static int attendance_state_reset_interval_title=0x7f0f0055;

    public static int authentication_method_time_description=0x7f0f0057;

    public static int authentication_method_time_title=0x7f0f0058;

    public static int authentication_method_units_description=0x7f0f0059;

    public static int authentication_method_units_title=0x7f0f005a;

    public static int available_clock_modes_description=0x7f0f005c;

    public static int available_clock_modes_title=0x7f0f005d;

    public static int biometric_debug_deleted=0x7f0f005e;

    public static int biometric_debug_none=0x7f0f005f;

    public static int biometric_debug_pin_incorrect=0x7f0f0060;

    public static int biometric_debug_share_title=0x7f0f0061;

    public static int create_biometric_debug_files_description=0x7f0f00c0;

    public static int create_biometric_debug_files_needs_pin=0x7f0f00c1;

    public static int create_biometric_debug_files_title=0x7f0f00c2;

    public static int data_retention_period_description=0x7f0f00c4;

    public static int data_retention_period_max_warning=0x7f0f00c5;

    public static int data_retention_period_min_warning=0x7f0f00c6;

    public static int data_retention_period_title=0x7f0f00c7;

    public static int delete_biometric_debug_files_confirm=0x7f0f00ca;

    public static int delete_biometric_debug_files_description=0x7f0f00cb;

    public static int delete_biometric_debug_files_title=0x7f0f00cc;

    public static int disable_clock_in_out_description=0x7f0f00da;

    public static int disable_clock_in_out_title=0x7f0f00db;

    public static int enable_bluetooth_weighing_description=0x7f0f00e8;

    public static int enable_bluetooth_weighing_title=0x7f0f00e9;

    public static int enable_debug_logging_description=0x7f0f00eb;

    public static int enable_debug_logging_title=0x7f0f00ec;

    public static int enforce_access_control_description=0x7f0f00ed;

    public static int enforce_access_control_title=0x7f0f00ee;

    public static int error_number_input_too_high=0x7f0f00f8;

    public static int error_number_input_too_low=0x7f0f00f9;

    public static int face_match_strictness_description=0x7f0f0117;

    public static int face_match_strictness_title=0x7f0f0118;

    public static int flash_setting_description=0x7f0f012f;

    public static int flash_setting_title=0x7f0f0130;

    public static int high_sensitivity_mode_description=0x7f0f0131;

    public static int high_sensitivity_mode_title=0x7f0f0132;

    public static int liveness_check_description=0x7f0f0169;

    public static int liveness_check_title=0x7f0f016a;

    public static int lock_lookups_description=0x7f0f016d;

    public static int lock_lookups_requires_pin=0x7f0f016e;

    public static int lock_lookups_title=0x7f0f016f;

    public static int lock_piecework_quantity_description=0x7f0f0170;

    public static int lock_piecework_quantity_title=0x7f0f0171;

    public static int min_time_between_records_description=0x7f0f01c1;

    public static int min_time_between_records_title=0x7f0f01c2;

    public static int operation_mode_description=0x7f0f01cc;

    public static int operation_mode_title=0x7f0f01cd;

    public static int periodic_sync_interval_description=0x7f0f01d2;

    public static int periodic_sync_interval_title=0x7f0f01d3;

    public static int piecework_quantity_description=0x7f0f01d4;

    public static int piecework_quantity_title=0x7f0f01d7;

    public static int piecework_reset_point_description=0x7f0f01d8;

    public static int piecework_reset_point_title=0x7f0f01d9;

    public static int remember_last_lookups_description=0x7f0f01dd;

    public static int remember_last_lookups_title=0x7f0f01de;

    public static int section_face_recognition=0x7f0f01e3;

    public static int section_general=0x7f0f01e4;

    public static int section_sync_online_functionality=0x7f0f01e5;

    public static int section_workflow=0x7f0f01e6;

    public static int settings_category_description_enforcement=0x7f0f01e8;

    public static int settings_category_description_general=0x7f0f01e9;

    public static int settings_category_description_updates=0x7f0f01ea;

    public static int settings_category_description_weighing=0x7f0f01eb;

    public static int settings_category_title_enforcement=0x7f0f01ec;

    public static int settings_category_title_general=0x7f0f01ed;

    public static int settings_category_title_updates=0x7f0f01ee;

    public static int settings_category_title_weighing=0x7f0f01ef;

    public static int settings_screen_title=0x7f0f01f0;

    public static int settings_screen_title_general=0x7f0f01f1;

    public static int share_biometric_debug_files_description=0x7f0f01f4;

    public static int share_biometric_debug_files_title=0x7f0f01f5;

    public static int show_seconds_in_history_view_description=0x7f0f01f6;

    public static int show_seconds_in_history_view_title=0x7f0f01f7;

    public static int tare_sample_description=0x7f0f020b;

    public static int tare_sample_title=0x7f0f020c;

    public static int tare_sample_warning_more_than_limit=0x7f0f020d;

    public static int tare_sample_warning_more_than_threshold=0x7f0f020e;

    public static int use_multi_device_totals_description=0x7f0f0216;

    public static int use_multi_device_totals_title=0x7f0f0217;

    public static int weight_impose_limit_description=0x7f0f0218;

    public static int weight_impose_limit_title=0x7f0f0219;

    public static int weight_limit_alarm_description=0x7f0f021a;

    public static int weight_limit_alarm_title=0x7f0f021b;

    public static int weight_limit_description=0x7f0f021c;

    public static int weight_limit_title=0x7f0f021d;

    public static int weight_limit_warning_less_than_tare_sample=0x7f0f021e;

    public static int weight_limit_warning_less_than_threshold=0x7f0f021f;

    public static int weight_limit_warning_zero=0x7f0f0220;

    public static int weight_threshold_description=0x7f0f0222;

    public static int weight_threshold_title=0x7f0f0223;

    public static int weight_threshold_warning_less_than_tare=0x7f0f0224;

    public static int weight_threshold_warning_more_than_limit=0x7f0f0225;

    private string() {
    }
  }
}
