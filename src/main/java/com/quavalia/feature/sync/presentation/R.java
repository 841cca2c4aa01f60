package com.quavalia.feature.sync.presentation;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int sync_item_remote_clock_data = 2131689993;
        public static int sync_item_local_clock_data = 2131689992;
        public static int sync_item_employee_information = 2131689991;
        public static int sync_item_biometric_data = 2131689989;
        public static int sync_item_device_configuration = 2131689990;
    }
}
