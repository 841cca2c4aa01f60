package com.quavalia.feature.advanced.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int advanced_page_title = 2131689551;
    public static int incorrect_pin = 2131689781;
    public static int advanced_menu_item_description_about = 2131689533;
    public static int advanced_menu_item_description_bluetooth_setup = 2131689534;
    public static int advanced_menu_item_description_clock_history = 2131689535;
    public static int advanced_menu_item_description_data_management = 2131689536;
    public static int advanced_menu_item_description_dev_menu = 2131689537;
    public static int advanced_menu_item_description_developer_options = 2131689538;
    public static int advanced_menu_item_description_employees = 2131689539;
    public static int advanced_menu_item_description_settings = 2131689540;
    public static int advanced_menu_item_description_weight_readings = 2131689541;
    public static int advanced_menu_item_title_about = 2131689542;
    public static int advanced_menu_item_title_bluetooth_setup = 2131689543;
    public static int advanced_menu_item_title_clock_history = 2131689544;
    public static int advanced_menu_item_title_data_management = 2131689545;
    public static int advanced_menu_item_title_dev_menu = 2131689546;
    public static int advanced_menu_item_title_developer_options = 2131689547;
    public static int advanced_menu_item_title_employees = 2131689548;
    public static int advanced_menu_item_title_settings = 2131689549;
    public static int advanced_menu_item_title_weight_readings = 2131689550;
  }
}
