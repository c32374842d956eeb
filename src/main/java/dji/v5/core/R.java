package dji.v5.core;

public final class R {

    public static final class drawable {
        public static int indoorpointing_canpass = 0x7f070027;
        public static int lut = 0x7f070028;
        public static int lut_dlog_m = 0x7f070029;

        private drawable() {}
    }

    public static final class id {
        public static int bt_close = 0x7f080033;
        public static int webview = 0x7f08008a;

        private id() {}
    }

    public static final class layout {
        public static int dji_dialog_login = 0x7f0a0002;

        private layout() {}
    }

    public static final class raw {
        public static int out_mock = 0x7f0c000e;
        public static int overexposure = 0x7f0c000f;
        public static int iframe_1280x720_p4 = 0x7f0c0004;
        public static int iframe_1440x1088_wm620 = 0x7f0c0005;
        public static int iframe_1632x1080_wm620 = 0x7f0c0006;
        public static int iframe_1920x1024_wm620 = 0x7f0c0007;
        public static int iframe_1920x1088_wm620 = 0x7f0c0008;
        public static int iframe_1920x800_wm620 = 0x7f0c0009;
        public static int iframe_p4p_1344x720 = 0x7f0c000a;
        public static int iframe_p4p_720_16x9 = 0x7f0c000b;
        public static int iframe_p4p_720_3x2 = 0x7f0c000c;
        public static int iframe_p4p_720_4x3 = 0x7f0c000d;
        public static int hms2sdkcode = 0x7f0c0003;

        private raw() {}
    }

    public static final class xml {
        public static int accessory_filter = 0x7f100000;

        private xml() {}
    }

    private R() {}
}
