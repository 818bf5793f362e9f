package com.zalvovan.mpoker.resources;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int trident_deps = 2130903040;
        public static final int trident_modules = 2130903041;

        private array() {
        }
    }

    public static final class drawable {
        public static final int app_icon = 2131230801;
        public static final int push_icon = 2131230901;
        public static final int push_icon_144 = 2131230902;
        public static final int push_icon_192 = 2131230903;
        public static final int push_icon_36 = 2131230904;
        public static final int push_icon_48 = 2131230905;
        public static final int push_icon_72 = 2131230906;
        public static final int push_icon_96 = 2131230907;

        private drawable() {
        }
    }

    public static final class string {
        public static final int GOOGLE_CLIENT_ID = 2131755013;
        public static final int GOOGLE_CLIENT_SECRET = 2131755014;
        public static final int app_name = 2131755044;
        public static final int default_web_client_id = 2131755089;
        public static final int facebook_app_id = 2131755093;
        public static final int fb_login_protocol_scheme = 2131755094;
        public static final int firebase_database_url = 2131755096;
        public static final int gcm_defaultSenderId = 2131755098;
        public static final int gms_app_id = 2131755099;
        public static final int google_api_key = 2131755100;
        public static final int google_app_id = 2131755101;
        public static final int google_crash_reporting_api_key = 2131755102;
        public static final int google_storage_bucket = 2131755103;
        public static final int project_id = 2131755108;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131820550;
        public static final int UnityThemeSelector = 2131820836;
        public static final int UnityThemeSelector_Translucent = 2131820837;

        private style() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131951616;
        public static final int provider_file_paths = 2131951617;

        private xml() {
        }
    }
}
