package com.cymerel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dj_ic_next = 2131099836;
        public static int dj_ic_pause = 2131099837;
        public static int dj_ic_play = 2131099838;
        public static int dj_ic_prev = 2131099839;
        public static int icon = 2131099840;
        public static int logo = 2131099848;
        public static int push = 2131099863;
        public static int splash = 2131099879;
        public static int stat_notify = 2131099880;
        private drawable() {}
    }

    public static final class id {
        public static int dj_media_artist = 2131165343;
        public static int dj_media_btn_next = 2131165344;
        public static int dj_media_btn_prev = 2131165345;
        public static int dj_media_btn_toggle = 2131165346;
        public static int dj_media_cover = 2131165347;
        public static int dj_media_progress = 2131165348;
        public static int dj_media_time_current = 2131165349;
        public static int dj_media_time_total = 2131165350;
        public static int dj_media_title = 2131165351;
        private id() {}
    }

    public static final class layout {
        public static int dj_media_notification = 2131361860;
        public static int dj_media_notification_big = 2131361861;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131558427;
        private string() {}
    }

    public static final class style {
        public static int DCloudActivityTheme = 2131624100;
        private style() {}
    }
}
