package com.quavalia.feature.updates.presentation;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int title_system_update = 2131690003;
        public static int subtitle_system_update = 2131689984;
        public static int label_application_version = 2131689788;
        public static int label_checking_for_updates = 2131689792;
        public static int label_downloading_update = 2131689796;
        public static int label_installing_update = 2131689811;
        public static int label_verifying_update = 2131689832;
        public static int no_update_available = 2131689929;
        public static int metered_update_advisory_message = 2131689919;
        public static int metered_update_blocked_message = 2131689920;
        public static int metered_update_advisory_download_anyway = 2131689918;
        public static int dialog_ok = 2131689689;
        public static int dialog_cancel = 2131689688;
        public static int error_disk_full = 2131689713;
        public static int error_download_failed = 2131689714;
        public static int error_unknown = 2131689734;
        public static int error_installation_blocked = 2131689716;
        public static int error_installation_aborted = 2131689715;
        public static int error_installation_conflict = 2131689717;
        public static int error_package_invalid = 2131689724;
        public static int error_package_verification = 2131689725;
        public static int error_update_not_compatible = 2131689735;
    }
}
