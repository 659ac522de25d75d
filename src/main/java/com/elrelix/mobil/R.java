package com.elrelix.mobil;

/** Kaynak kimlikleri (ikon, stil, metin). */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2130968576;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_stat_alchemy = 2130837505;
        public static int arkaplan = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
        public static int ic_launcher_foreground = 2130903041;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130771968;
    }

    public static final class style {
        private style() {}
        public static int Alchemy = 2131034112;
    }
}
