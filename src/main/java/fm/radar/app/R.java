package fm.radar.app;

public final class R {

    public static final class animator {
        public static int radio_loading_rotation = 2130771968;

        private animator() {
        }
    }

    public static final class color {
        public static int nav_item_tint = 2130903042;
        public static int radar_ink = 2130903045;
        public static int radar_muted = 2130903046;
        public static int radar_nav_divider = 2130903047;
        public static int radar_nav_idle = 2130903048;
        public static int radar_nav_selected = 2130903049;
        public static int radar_nav_surface = 2130903050;
        public static int radar_paper = 2130903051;
        public static int radar_signal = 2130903052;

        private color() {
        }
    }

    public static final class drawable {
        public static int bottom_nav_background = 2131034112;
        public static int bottom_radio_action_background = 2131034113;
        public static int ic_launcher_foreground = 2131034114;
        public static int ic_nav_contacts = 2131034115;
        public static int ic_nav_live = 2131034116;
        public static int ic_nav_news = 2131034117;
        public static int ic_nav_video = 2131034118;
        public static int ic_notification = 2131034119;
        public static int ic_radio_loading = 2131034120;
        public static int ic_radio_loading_animated = 2131034121;
        public static int ic_radio_pause = 2131034122;
        public static int ic_radio_play = 2131034123;
        public static int ic_radio_stop = 2131034124;
        public static int nav_item_background = 2131034125;
        public static int radar_logo = 2131034138;
        public static int splash_background = 2131034139;
        public static int transparent_splash_icon = 2131034140;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_navigation = 2131099688;
        public static int error_panel = 2131099691;
        public static int launch_splash = 2131099697;
        public static int nav_contacts = 2131099700;
        public static int nav_live = 2131099701;
        public static int nav_news = 2131099702;
        public static int nav_radio_action = 2131099703;
        public static int nav_video = 2131099704;
        public static int progress = 2131099709;
        public static int retry_button = 2131099710;
        public static int web_view = 2131099731;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131230720;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int public_ca_bundle = 2131361792;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131427328;
        public static int local_app_url = 2131427338;
        public static int nav_contacts = 2131427339;
        public static int nav_live = 2131427340;
        public static int nav_news = 2131427341;
        public static int nav_video = 2131427342;
        public static int network_error_message = 2131427343;
        public static int network_error_title = 2131427344;
        public static int radio_continue = 2131427345;
        public static int radio_loading = 2131427346;
        public static int radio_pause = 2131427347;
        public static int radio_station = 2131427348;
        public static int radio_title = 2131427349;
        public static int retry = 2131427350;

        private string() {
        }
    }

    public static final class style {
        public static int RadarNavIcon = 2131492864;
        public static int RadarNavItem = 2131492865;
        public static int RadarNavLabel = 2131492866;
        public static int Theme_RadarFM = 2131492872;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131623936;

        private xml() {
        }
    }

    private R() {
    }
}
