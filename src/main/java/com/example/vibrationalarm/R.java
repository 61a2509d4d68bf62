package com.example.vibrationalarm;

public final class R {
    private R() {}
    public static final class color {
        public static final int black = 0x7f050021;
        public static final int white = 0x7f05030c;
        private color() {}
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f0700a0;
        public static final int ic_launcher_foreground = 0x7f0700a1;
        public static final int shrew = 0x7f0700f1;
        private drawable() {}
    }
    public static final class id {
        public static final int accelThresh = 0x7f08000e;
        public static final int buttonConnect = 0x7f080065;
        public static final int buttonUpdateSettings = 0x7f080067;
        public static final int clientId = 0x7f080079;
        public static final int connectionStatusText = 0x7f080081;
        public static final int disconnect = 0x7f0800a4;
        public static final int editTextPhone = 0x7f0800b4;
        public static final int gyroThresh = 0x7f0800d8;
        public static final int radioEmitter = 0x7f08016f;
        public static final int radioGroup = 0x7f080170;
        public static final int radioReceiver = 0x7f080171;
        public static final int startMonitoring = 0x7f0801b0;
        public static final int statusText = 0x7f0801b5;
        public static final int stopMonitoring = 0x7f0801b7;
        public static final int textAccel = 0x7f0801cc;
        public static final int textAlert = 0x7f0801cd;
        public static final int textGyro = 0x7f0801cf;
        public static final int textView = 0x7f0801d4;
        public static final int textView2 = 0x7f0801d5;
        public static final int textView3 = 0x7f0801d6;
        public static final int textView6 = 0x7f0801d7;
        public static final int textView7 = 0x7f0801d8;
        private id() {}
    }
    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        private layout() {}
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f0d0000;
        public static final int ic_launcher_round = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class raw {
        public static final int vintagealarm = 0x7f0f0000;
        private raw() {}
    }
    public static final class string {
        public static final int app_name = 0x7f10001c;
        public static final int test = 0x7f1000b2;
        private string() {}
    }
    public static final class style {
        public static final int Base_Theme_VibrationAlarm = 0x7f110078;
        public static final int Theme_VibrationAlarm = 0x7f110272;
        private style() {}
    }
    public static final class xml {
        public static final int backup_rules = 0x7f130000;
        public static final int data_extraction_rules = 0x7f130001;
        private xml() {}
    }
}
