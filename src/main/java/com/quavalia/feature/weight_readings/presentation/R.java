package com.quavalia.feature.weight_readings.presentation;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int weight_readings_screen_title = 2131690017;
    }
}
