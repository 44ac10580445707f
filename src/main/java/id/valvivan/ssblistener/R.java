package id.valvivan.ssblistener;

public final class R {

    private R() {}

    public static final class color {
        public static int icon_bg = 0x7f05005f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_qr_foreground = 0x7f070097;

        private drawable() {}
    }

    public static final class id {
        public static int btnClearLog = 0x7f080058;
        public static int btnFlush = 0x7f080059;
        public static int btnOpenSettings = 0x7f08005a;
        public static int btnSave = 0x7f08005b;
        public static int btnTest = 0x7f08005c;
        public static int etDevice = 0x7f0800a2;
        public static int etToken = 0x7f0800a3;
        public static int etUrl = 0x7f0800a4;
        public static int tvLog = 0x7f0801bc;
        public static int tvStatus = 0x7f0801bd;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int howto = 0x7f0f0035;
        public static int intro = 0x7f0f0037;

        private string() {}
    }

    public static final class style {
        public static int Theme_SsbListener = 0x7f100274;

        private style() {}
    }

}
