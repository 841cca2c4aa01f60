package com.quavalia.feature.data_management.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    public static int action_apply=0x7f0f0024;

    public static int action_confirm_export=0x7f0f0025;

    public static int action_export=0x7f0f0026;

    public static int data_management_screen_title=0x7f0f00c3;

    public static int export_successful=0x7f0f0116;

    public static int import_successful=0x7f0f0133;

    public static int label_back=0x7f0f0f20;

    public static int label_allowed_employees=0x7f0f0139;

    public static int label_clock_records=0x7f0f0141;

    public static int label_employees=0x7f0f0145;

    public static int label_export_and_share_clock_data_description=0x7f0f0146;

    public static int label_export_and_share_clock_data_title=0x7f0f0147;

    public static int label_export_biometric_data_description=0x7f0f0148;

    public static int label_export_biometric_data_title=0x7f0f0149;

    public static int label_export_clock_data=0x7f0f014a;

    public static int label_export_clock_data_description=0x7f0f014b;

    public static int label_face_templates=0x7f0f014d;

    public static int label_import_biometric_data_description=0x7f0f014f;

    public static int label_import_biometric_data_title=0x7f0f0150;

    public static int label_import_payroll_data_description=0x7f0f0151;

    public static int label_import_payroll_data_title=0x7f0f0152;

    public static int label_open_system_network_settings=0x7f0f0159;

    public static int label_open_system_network_settings_description=0x7f0f015a;

    public static int label_records=0x7f0f015d;

    public static int label_unsynced_clock_records=0x7f0f0166;

    public static int label_unsynced_templates=0x7f0f0167;

    public static int option_employees_all=0x7f0f01ce;

    public static int option_employees_selected=0x7f0f01cf;

    public static int option_records_all=0x7f0f01d0;

    public static int option_records_unsynchronized=0x7f0f01d1;

    public static int sync_incomplete_acknowledge=0x7f0f0202;

    public static int sync_incomplete_body=0x7f0f0203;

    public static int sync_incomplete_title=0x7f0f0204;

    public static int template_types=0x7f0f0212;

    private string() {
    }
  }
}
