package com.torsavik.portals;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class id {
        public static int web = 0x7f0901bf;
        public static int busy = 0x7f090058;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int file_chooser_title = 0x7f100039;
        public static int biometric_title = 0x7f10001f;
        public static int biometric_sub = 0x7f10001e;
        public static int channel_mal = 0x7f100028;
        public static int channel_mal_desc = 0x7f100029;
        public static int mal_notify_title = 0x7f100058;
        public static int channel_mail = 0x7f100026;
        public static int channel_mail_desc = 0x7f100027;
        public static int mail_notify_title = 0x7f100057;
        public static int channel_weather = 0x7f10002c;
        public static int channel_weather_desc = 0x7f10002d;
        public static int weather_notify_title = 0x7f1000ba;
        public static int channel_steps = 0x7f10002a;
        public static int channel_steps_desc = 0x7f10002b;
        public static int steps_notify_title = 0x7f1000b9;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;
        public static int network_security_config = 0x7f130001;
        public static int nfc_tech_filter = 0x7f130002;
        private xml() {}
    }

    public static final class drawable {
        public static int ic_mal_notify = 0x7f08008f;
        public static int ic_weather_notify = 0x7f080095;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_MDPortals = 0x7f110227;
        private style() {}
    }
}
