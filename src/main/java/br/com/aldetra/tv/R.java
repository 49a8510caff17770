package br.com.aldetra.tv;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f04000b;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f060058;
        public static int tv_banner = 0x7f0600b2;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e0003;
        public static int leanback_name = 0x7f0e0058;
    }

    public static final class style {
        private style() {}

        public static int Theme_AldeTra = 0x7f0f002e;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f110000;
        public static int update_file_paths = 0x7f110001;
    }
}
