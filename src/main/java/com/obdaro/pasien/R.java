package com.obdaro.pasien;

public final class R {
    private R() {
    }

    public static final class color {
        public static int icon_background = 0x7f05006a;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700a8;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_notification_rspm = 0x7f0700b2;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f100045;
        public static int google_api_key = 0x7f100046;
        public static int google_app_id = 0x7f100047;
        public static int google_crash_reporting_api_key = 0x7f100048;
        public static int google_storage_bucket = 0x7f100049;
        public static int project_id = 0x7f1000bd;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PasienRSPM = 0x7f1102b8;

        private style() {
        }
    }
}
