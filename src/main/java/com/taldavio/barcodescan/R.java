package com.taldavio.barcodescan;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int mn_scan_activity_bottom_in = 2130772015;
        public static int mn_scan_activity_bottom_out = 2130772016;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034151;
        public static int mn_scan_viewfinder_laser = 2131034280;
        public static int mn_scan_viewfinder_laser_result_point = 2131034281;
        public static int mn_scan_viewfinder_laser_result_point_border = 2131034282;
        public static int mn_scan_viewfinder_mask = 2131034283;
        public static int purple_200 = 2131034350;
        public static int purple_500 = 2131034351;
        public static int purple_700 = 2131034352;
        public static int teal_200 = 2131034366;
        public static int teal_700 = 2131034367;
        public static int white = 2131034406;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099801;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int mn_icon_scan_close = 2131165445;
        public static int mn_icon_scan_default_result_point_arrow = 2131165446;
        public static int mn_icon_scan_flash_light_off = 2131165447;
        public static int mn_icon_scan_flash_light_on = 2131165448;
        public static int mn_icon_scan_photo = 2131165449;
        public static int mn_scan_icon_thumb = 2131165450;
        public static int mn_scan_icon_zoom_in = 2131165451;
        public static int mn_scan_icon_zoom_out = 2131165452;
        public static int mn_scan_result_point_default = 2131165453;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_menu_view = 2131230788;
        public static int btn_close = 2131230848;
        public static int btn_photo = 2131230852;
        public static int btn_scan_light = 2131230855;
        public static int fakeStatusBar = 2131231008;
        public static int fakeStatusBar2 = 2131231009;
        public static int fl_result_point_root = 2131231026;
        public static int iv_point_arrow = 2131231093;
        public static int iv_point_bg = 2131231094;
        public static int iv_scan_light = 2131231095;
        public static int iv_show_result = 2131231097;
        public static int ll_custom_view = 2131231123;
        public static int previewView = 2131231238;
        public static int result_point_view = 2131231257;
        public static int rl_act_root = 2131231265;
        public static int rl_default_menu = 2131231266;
        public static int rl_result_root = 2131231268;
        public static int rl_root = 2131231269;
        public static int texture_view = 2131231403;
        public static int tv_cancle = 2131231429;
        public static int tv_scan_light = 2131231449;
        public static int viewfinderView = 2131231473;

        private id() {
        }
    }

    public static final class layout {
        public static int mn_scan_action_menu = 2131427450;
        public static int mn_scan_activity_scan_preview = 2131427451;
        public static int mn_scan_result_point_item_view = 2131427452;
        public static int mn_scan_result_point_view = 2131427453;

        private layout() {
        }
    }

    public static final class raw {
        public static int mn_scan_beep = 2131689498;

        private raw() {
        }
    }

    public static final class string {
        public static int bar_cancel = 2131755038;
        public static int bar_goto_setting = 2131755039;
        public static int bar_sure = 2131755040;

        private string() {
        }
    }

    public static final class style {
        public static int MNScanAnimation = 2131820795;
        public static int MNScanCaptureTheme = 2131820796;
        public static int Theme_Yituozhuduan = 2131821038;
        public static int Theme_Yituozhuduan_AppBarOverlay = 2131821039;
        public static int Theme_Yituozhuduan_NoActionBar = 2131821040;
        public static int Theme_Yituozhuduan_PopupOverlay = 2131821041;

        private style() {
        }
    }
}
