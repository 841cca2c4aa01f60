package com.quavalia.feature.biometrics.presentation;

public final class R {
  private R() {
  }

  public static final class string {
    private string() {
    }

    public static int come_closer = 2131689644;
    public static int keep_your_eyes_open_and_look_at_the_screen = 2131689784;
    public static int label_back_to_center = 2131689789;
    public static int label_camera_permission_reason = 2131689790;
    public static int label_capture_error = 2131689791;
    public static int label_face_recognition_data = 2131689804;
    public static int label_face_the_device = 2131689806;
    public static int label_look_down = 2131689812;
    public static int label_look_left = 2131689813;
    public static int label_look_right = 2131689814;
    public static int label_look_straight = 2131689815;
    public static int label_look_up = 2131689816;
    public static int label_position_face_in_frame = 2131689819;
    public static int label_processing = 2131689820;
    public static int label_register_failed = 2131689822;
    public static int label_registration_successful = 2131689823;
    public static int label_scan_finger = 2131689824;
    public static int label_source_another_device = 2131689825;
    public static int label_source_this_device = 2131689826;
    public static int label_tracking_face = 2131689827;
    public static int label_turn_left = 2131689828;
    public static int label_turn_right = 2131689829;
    public static int multiple_faces = 2131689923;
    public static int no_face_detected = 2131689926;
    public static int only_one_person_in_frame = 2131689931;
    public static int register_face = 2131689948;
    public static int scan_face = 2131689951;
    public static int start_registration = 2131689979;
    public static int you_can_now_clock_using_your_face = 2131690022;
    public static int delete_confirmation_prompt = 2131689677;
    public static int delete_confirmation_title = 2131689678;
    public static int action_ok = 2131689511;
    public static int action_register_face = 2131689512;
    public static int cancel = 2131689590;
    public static int face_verification_status_hold_still = 2131689757;
    public static int event_registration_failed_blurred = 2131689736;
    public static int event_registration_failed_eyes_or_mouth = 2131689737;
    public static int event_registration_failed_face_too_small = 2131689738;
    public static int event_registration_failed_flat_image = 2131689739;
    public static int event_registration_failed_general_error = 2131689740;
    public static int event_registration_failed_no_forward_portrait = 2131689741;
    public static int event_registration_failed_not_enough_frames = 2131689742;
    public static int event_registration_failed_registered_to_another_employee = 2131689743;
    public static int event_registration_failed_screen_detected = 2131689744;
    public static int event_registration_failed_too_bright = 2131689745;
    public static int event_registration_failed_too_dark = 2131689746;
    public static int event_registration_success = 2131689747;
    public static int event_verification_failed = 2131689748;
    public static int event_verification_success = 2131689749;
  }
}
