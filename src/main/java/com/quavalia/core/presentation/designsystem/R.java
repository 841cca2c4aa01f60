package com.quavalia.core.presentation.designsystem;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int add = 2131165267;

    public static int app_info = 2131165268;

    public static int arrow_back = 2131165269;

    public static int attendance = 2131165270;

    public static int backspace = 2131165271;

    public static int bluetooth = 2131165272;

    public static int bluetooth_connected = 2131165273;

    public static int bluetooth_disabled = 2131165274;

    public static int bluetooth_searching = 2131165275;

    public static int bluetooth_settings = 2131165276;

    public static int check = 2131165286;

    public static int chevron_right = 2131165287;

    public static int clock_direction_in = 2131165288;

    public static int clock_direction_mark = 2131165289;

    public static int clock_direction_out = 2131165290;

    public static int contactless = 2131165312;

    public static int cross = 2131165313;

    public static int database = 2131165314;

    public static int delete = 2131165315;

    public static int deselect_all = 2131165316;

    public static int developer_mode = 2131165317;

    public static int dots_horz = 2131165318;

    public static int employee_badge = 2131165319;

    public static int enforcement = 2131165320;

    public static int export_file = 2131165321;

    public static int face = 2131165322;

    public static int face_v2 = 2131165323;

    public static int filter = 2131165324;

    public static int flash_off = 2131165325;

    public static int flash_on = 2131165326;

    public static int flip_camera = 2131165327;

    public static int history = 2131165330;

    public static int import_file = 2131165341;

    public static int info = 2131165342;

    public static int job_costing = 2131165343;

    public static int left_indicator = 2131165344;

    public static int list = 2131165345;

    public static int lock = 2131165346;

    public static int no_camera = 2131165347;

    public static int pending = 2131165361;

    public static int person = 2131165362;

    public static int phone = 2131165363;

    public static int piecework = 2131165364;

    public static int rc_logo = 2131165365;

    public static int rc_logo_mask = 2131165368;

    public static int refresh = 2131165369;

    public static int right_indicator = 2131165370;

    public static int search = 2131165371;

    public static int select_all = 2131165372;

    public static int settings = 2131165373;

    public static int settings_toggle = 2131165374;

    public static int share = 2131165375;

    public static int software_update = 2131165376;

    public static int sync = 2131165377;

    public static int sync_problem = 2131165378;

    public static int unlock = 2131165382;

    public static int usb = 2131165383;

    public static int warning = 2131165384;

    public static int weighing = 2131165385;

    public static int wifi = 2131165386;

    private drawable() {
    }
  }

  public static final class font {
    public static int montserrat_black = 2131230720;

    public static int montserrat_black_italic = 2131230721;

    public static int montserrat_bold = 2131230722;

    public static int montserrat_bold_italic = 2131230723;

    public static int montserrat_extra_bold = 2131230724;

    public static int montserrat_extra_bold_italic = 2131230725;

    public static int montserrat_extra_light = 2131230726;

    public static int montserrat_extra_light_italic = 2131230727;

    public static int montserrat_italic = 2131230728;

    public static int montserrat_light = 2131230729;

    public static int montserrat_light_italic = 2131230730;

    public static int montserrat_medium = 2131230731;

    public static int montserrat_medium_italic = 2131230732;

    public static int montserrat_regular = 2131230733;

    public static int montserrat_semi_bold = 2131230734;

    public static int montserrat_semi_bold_italic = 2131230735;

    public static int montserrat_thin = 2131230736;

    public static int montserrat_thin_italic = 2131230737;

    private font() {
    }
  }

  public static final class raw {
    public static int capture_complete = 2131623936;

    public static int clock_error = 2131623937;

    public static int clock_success = 2131623938;

    public static int template_capture = 2131623940;

    public static int weight_limit_alarm = 2131623941;

    public static int weight_ready = 2131623942;

    private raw() {
    }
  }

  public static final class string {
    public static int cancel = 2131689590;

    public static int clock_mode_job_costing = 2131689606;

    public static int clock_mode_piecework = 2131689607;

    public static int clock_mode_time_attendance = 2131689608;

    public static int clock_mode_weighing = 2131689609;

    public static int employee_auth_method_face = 2131689694;

    public static int employee_auth_method_nfc = 2131689695;

    public static int employee_auth_method_nfc_plus_face = 2131689696;

    public static int employee_auth_method_none = 2131689697;

    public static int enable_camera_permissions = 2131689706;

    public static int error_number_input_value_too_large = 2131689722;

    public static int error_number_input_value_too_small = 2131689723;

    public static int face_verification_status_come_closer = 2131689753;

    public static int face_verification_status_deepfake = 2131689754;

    public static int face_verification_status_detecting_face = 2131689755;

    public static int face_verification_status_face_too_covered = 2131689756;

    public static int face_verification_status_hold_still = 2131689757;

    public static int face_verification_status_known_face_detected = 2131689758;

    public static int face_verification_status_lean_closer = 2131689759;

    public static int face_verification_status_lean_left = 2131689760;

    public static int face_verification_status_lean_right = 2131689761;

    public static int face_verification_status_liveness_failed = 2131689762;

    public static int face_verification_status_move_out_of_sun = 2131689763;

    public static int face_verification_status_multiple_faces = 2131689764;

    public static int face_verification_status_not_recognized = 2131689765;

    public static int face_verification_status_not_visible = 2131689766;

    public static int face_verification_status_one_person = 2131689767;

    public static int face_verification_status_poor_image_quality = 2131689768;

    public static int face_verification_status_processing_face = 2131689769;

    public static int face_verification_status_same_face_detected = 2131689770;

    public static int face_verification_status_spoof_step_away = 2131689771;

    public static int face_verification_status_unknown_face = 2131689772;

    public static int flash_off = 2131689773;

    public static int flash_on = 2131689774;

    public static int no_employees = 2131689925;

    public static int scan_face = 2131689951;

    public static int search_placeholder = 2131689954;

    private string() {
    }
  }
}
