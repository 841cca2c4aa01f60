package com.quavalia.core.presentation.ui;

public final class R {
  private R() {
  }

  public static final class string {
    public static int authentication_template_type_face = 2131689563;

    public static int clock_result_allowed = 2131689610;

    public static int clock_result_already_clocked_in = 2131689611;

    public static int clock_result_already_clocked_out = 2131689612;

    public static int clock_result_authenticator_failure = 2131689613;

    public static int clock_result_capture_failure = 2131689614;

    public static int clock_result_failed_to_save = 2131689615;

    public static int clock_result_not_active = 2131689616;

    public static int clock_result_not_allowed = 2131689617;

    public static int clock_result_not_clocked_in = 2131689618;

    public static int clock_result_success_clocked_in = 2131689619;

    public static int clock_result_success_clocked_out = 2131689620;

    public static int clock_result_success_job_complete = 2131689621;

    public static int clock_result_successful_clock = 2131689622;

    public static int clock_result_time_penalty = 2131689623;

    public static int clock_result_unknown_employee = 2131689624;

    public static int error_account_suspended = 2131689711;

    public static int error_bad_request = 2131689712;

    public static int error_disk_full = 2131689713;

    public static int error_invalid_sync_batch_size = 2131689718;

    public static int error_no_internet = 2131689719;

    public static int error_permission_denied = 2131689726;

    public static int error_request_timeout = 2131689729;

    public static int error_serialization = 2131689730;

    public static int error_server_error = 2131689731;

    public static int error_throttled = 2131689732;

    public static int error_unauthorized = 2131689733;

    public static int error_unknown = 2131689734;

    public static int invalid_tag_or_tag_type = 2131689783;

    public static int left_index = 2131689888;

    public static int left_middle = 2131689889;

    public static int left_pinky = 2131689890;

    public static int left_ring = 2131689891;

    public static int left_thumb = 2131689892;

    public static int right_index = 2131689893;

    public static int right_middle = 2131689894;

    public static int right_pinky = 2131689895;

    public static int right_ring = 2131689896;

    public static int right_thumb = 2131689897;

    private string() {
    }
  }
}
