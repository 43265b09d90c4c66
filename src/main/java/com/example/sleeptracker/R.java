package com.example.sleeptracker;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0f000b;
    }

    public static final class id {
        private id() {}
        public static int loginScreen    = 0x7f0800e0;
        public static int inputUsername  = 0x7f0800ce;
        public static int inputPassword  = 0x7f0800cd;
        public static int loginError     = 0x7f0800df;
        public static int btnLogin       = 0x7f08005a;
        public static int mainScreen     = 0x7f0800e2;
        public static int statusIcon     = 0x7f08018c;
        public static int statusLabel    = 0x7f08018d;
        public static int statusTime     = 0x7f08018e;
        public static int btnBed         = 0x7f080058;
        public static int btnSleep       = 0x7f08005c;
        public static int btnLazy        = 0x7f080059;
        public static int btnWake        = 0x7f08005d;
        public static int fillBed        = 0x7f0800a6;
        public static int fillSleep      = 0x7f0800a8;
        public static int fillLazy       = 0x7f0800a7;
        public static int fillWake       = 0x7f0800a9;
        public static int historyContainer = 0x7f0800c1;
        public static int btnLogout      = 0x7f08005b;
    }

    public static final class color {
        private color() {}
        public static int bg           = 0x7f050022;
        public static int panel        = 0x7f0502f3;
        public static int border       = 0x7f050023;
        public static int text         = 0x7f050308;
        public static int muted        = 0x7f0502f0;
        public static int accent       = 0x7f050019;
        public static int fill_overlay = 0x7f050060;
        public static int btn_bed      = 0x7f05002a;
        public static int btn_sleep    = 0x7f05002c;
        public static int btn_lazy     = 0x7f05002b;
        public static int btn_wake     = 0x7f05002d;
    }
}
