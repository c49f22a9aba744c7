package app.harness.android;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2130771968;
        public static int brand = 2130771969;
        public static int page = 2130771970;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_mascot = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2130903040;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 2131034112;
    }

    public static final class xml {
        private xml() {}
        public static int no_backup = 2131099648;
    }
}
