package com.quavalia.remoteclocking;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034177;
        public static int purple_200 = 2131034200;
        public static int purple_500 = 2131034201;
        public static int purple_700 = 2131034202;
        public static int teal_200 = 2131034215;
        public static int teal_700 = 2131034216;
        public static int white = 2131034221;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165338;
        public static int ic_launcher_foreground = 2131165339;
        public static int rc_logo_full = 2131165366;
        public static int rc_logo_gradient_only = 2131165367;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689555;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_App_Starting = 2131755267;
        public static int Theme_RemoteClocking = 2131755290;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131886081;
        public static int data_extraction_rules = 2131886082;
        public static int device_filter = 2131886083;
        public static int file_paths = 2131886084;
    }
}
