package com.evdaro.bessmobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int app_bg = 2131034142;
        public static int black = 2131034147;
        public static int danger = 2131034162;
        public static int launcher_bg = 2131034211;
        public static int launcher_fg = 2131034212;
        public static int panel_bg = 2131034869;
        public static int panel_border = 2131034870;
        public static int success = 2131034885;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int warning = 2131034896;
        public static int white = 2131034897;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165328;
        public static int ic_launcher_foreground = 2131165329;
        public static int pill_bg = 2131165411;
    }

    public static final class id {
        private id() {}

        public static int accountText = 2131230768;
        public static int action_home = 2131230779;
        public static int action_open_browser = 2131230786;
        public static int action_refresh = 2131230787;
        public static int action_settings = 2131230788;
        public static int alertsText = 2131230794;
        public static int cellValue = 2131230816;
        public static int clearServerButton = 2131230828;
        public static int energyFlowView = 2131230882;
        public static int energyValue = 2131230883;
        public static int errorMessage = 2131230886;
        public static int errorPanel = 2131230887;
        public static int errorTitle = 2131230888;
        public static int financeCostText = 2131230898;
        public static int financeProfitText = 2131230899;
        public static int financeRevenueText = 2131230900;
        public static int gridValue = 2131230917;
        public static int lastUpdateText = 2131230941;
        public static int localPresetButton = 2131230951;
        public static int nativeDashboard = 2131231011;
        public static int openTechnicalButton = 2131231028;
        public static int pageProgress = 2131231046;
        public static int passwordInput = 2131231052;
        public static int powerValue = 2131231061;
        public static int refreshNativeButton = 2131231068;
        public static int retryButton = 2131231070;
        public static int saveServerButton = 2131231078;
        public static int serverTestStatus = 2131231102;
        public static int serverUrlInput = 2131231103;
        public static int settingsButton = 2131231104;
        public static int settingsHint = 2131231105;
        public static int settingsToolbar = 2131231106;
        public static int siteSpinner = 2131231112;
        public static int siteSubtitle = 2131231113;
        public static int siteTitle = 2131231114;
        public static int socValue = 2131231121;
        public static int statusPill = 2131231139;
        public static int swipeRefresh = 2131231144;
        public static int testServerButton = 2131231159;
        public static int toolbar = 2131231181;
        public static int usernameInput = 2131231201;
        public static int voltageValue = 2131231209;
        public static int webView = 2131231210;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int activity_settings = 2131427357;
    }

    public static final class menu {
        private menu() {}

        public static int main_actions = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int alerts_title = 2131755035;
        public static int app_name = 2131755037;
        public static int cannot_connect_title = 2131755052;
        public static int cannot_open_link = 2131755053;
        public static int clear_server_url = 2131755057;
        public static int download_started = 2131755059;
        public static int generic_error_message = 2131755065;
        public static int home = 2131755067;
        public static int invalid_url = 2131755069;
        public static int invalid_url_scheme = 2131755070;
        public static int login_and_save = 2131755072;
        public static int login_failed = 2131755073;
        public static int login_ok = 2131755074;
        public static int login_running = 2131755075;
        public static int manager_mode = 2131755092;
        public static int metric_cell_empty = 2131755115;
        public static int metric_energy_empty = 2131755116;
        public static int metric_grid_empty = 2131755117;
        public static int metric_power_empty = 2131755118;
        public static int metric_soc_empty = 2131755119;
        public static int metric_voltage_empty = 2131755120;
        public static int no_alerts = 2131755183;
        public static int no_file_picker = 2131755184;
        public static int no_site_selected = 2131755185;
        public static int open_in_browser = 2131755186;
        public static int password_hint = 2131755187;
        public static int pick_file = 2131755193;
        public static int refresh = 2131755194;
        public static int required_field = 2131755195;
        public static int retry = 2131755196;
        public static int save = 2131755197;
        public static int saved = 2131755198;
        public static int server_error_message = 2131755203;
        public static int server_error_title = 2131755204;
        public static int server_not_ready = 2131755205;
        public static int server_settings_hint = 2131755206;
        public static int server_settings_title = 2131755207;
        public static int server_test_bad_payload = 2131755208;
        public static int server_test_failed = 2131755209;
        public static int server_test_idle = 2131755210;
        public static int server_test_ok = 2131755211;
        public static int server_test_running = 2131755212;
        public static int server_url_hint = 2131755213;
        public static int setup_needed_message = 2131755214;
        public static int setup_needed_title = 2131755215;
        public static int site_load_failed = 2131755218;
        public static int status_fault = 2131755220;
        public static int status_loading = 2131755221;
        public static int status_offline = 2131755222;
        public static int status_online = 2131755223;
        public static int technical_mode = 2131755224;
        public static int test_server = 2131755225;
        public static int use_local_test = 2131755226;
        public static int username_hint = 2131755227;
    }

    public static final class style {
        private style() {}

        public static int DashboardMetric = 2131820834;
        public static int Theme_EvdaroBESS = 2131821090;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131951616;
    }
}
