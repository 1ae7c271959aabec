package com.norvalin.sandpie;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034168;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165279;
        public static int ic_stat_sandpie = 2131165280;
        public static int splash = 2131165295;
        private drawable() {}
    }

    public static final class id {
        public static int row_dot = 2131230848;
        public static int row_pct = 2131230849;
        public static int row_rate = 2131230850;
        public static int row_title = 2131230851;
        public static int row_tokens = 2131230852;
        public static int st_graph = 2131230879;
        public static int st_line = 2131230880;
        public static int st_rows = 2131230881;
        public static int st_sub = 2131230882;
        public static int st_title = 2131230883;
        public static int st_total = 2131230884;
        public static int webview = 2131230925;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int capacitor_bridge_layout_main = 2131427357;
        public static int notif_status_big = 2131427362;
        public static int notif_status_row = 2131427363;
        public static int notif_status_small = 2131427364;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558439;
        public static int title_activity_main = 2131558442;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        private style() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        private xml() {}
    }
}
