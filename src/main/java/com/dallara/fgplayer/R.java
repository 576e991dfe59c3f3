package com.dallara.fgplayer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 0x7f08004f;
        public static int icon = 0x7f0800ad;
        public static int splash_icon = 0x7f0800bb;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_FGPlayer = 0x7f120134;

        private style() {}
    }
}
