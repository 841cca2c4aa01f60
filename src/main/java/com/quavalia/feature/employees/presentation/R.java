package com.quavalia.feature.employees.presentation;

public final class R {
  private R() {
  }

  public static final class raw {
    public static int keanu=0x7f0e0003;

    private raw() {
    }
  }

  public static final class string {
    public static int card_scan_card_moved=0x7f0f0077;

    public static int card_scan_content_description=0x7f0f0078;

    public static int card_scan_empty_value=0x7f0f0079;

    public static int card_scan_label_employee_number=0x7f0f007a;

    public static int card_scan_label_first_name=0x7f0f007b;

    public static int card_scan_label_last_name=0x7f0f007c;

    public static int card_scan_label_organisation=0x7f0f007d;

    public static int card_scan_label_public_id=0x7f0f007e;

    public static int card_scan_nfc_not_available=0x7f0f007f;

    public static int card_scan_nfc_turned_off=0x7f0f0080;

    public static int card_scan_prompt=0x7f0f0081;

    public static int card_scan_screen_title=0x7f0f0082;

    public static int card_scan_unreadable_card=0x7f0f0083;

    public static int delete_confirmation_prompt=0x7f0f00cd;

    public static int delete_confirmation_title=0x7f0f00ce;

    public static int employee_status_active=0x7f0f00e2;

    public static int employee_status_allowed=0x7f0f00e3;

    public static int employee_status_inactive=0x7f0f00e4;

    public static int employee_status_not_allowed=0x7f0f00e5;

    public static int employees_details_screen_title=0x7f0f00e6;

    public static int employees_screen_title=0x7f0f00e7;

    public static int loading=0x7f0f016b;

    public static int no_records_found_matching_your_filters=0x7f0f01c8;

    public static int search_placeholder=0x7f0f01e2;

    public static int template_type_face=0x7f0f0210;

    public static int template_type_fingerprint=0x7f0f0211;

    private string() {
    }
  }
}
