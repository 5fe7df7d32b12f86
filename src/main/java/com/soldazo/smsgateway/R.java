package com.soldazo.smsgateway;

public final class R {
    private R() {}

    public static final class array {

    private array() {}
        public static int zone_labels = 0x7f030000;

        public static int zone_values = 0x7f030001;
    }


    public static final class drawable {

    private drawable() {}
        public static int ic_launcher = 0x7f080090;
    }


    public static final class id {

    private id() {}
        public static int action_clear = 0x7f090037;

        public static int action_refresh = 0x7f090041;

        public static int bottom_nav = 0x7f090059;

        public static int btn_battery = 0x7f09005b;

        public static int btn_connect_onb = 0x7f09005c;

        public static int btn_diag = 0x7f09005d;

        public static int btn_paste = 0x7f09005e;

        public static int btn_perms = 0x7f09005f;

        public static int btn_save = 0x7f090060;

        public static int btn_scan = 0x7f090061;

        public static int btn_scan_onb = 0x7f090062;

        public static int btn_startstop = 0x7f090063;

        public static int chip_all = 0x7f09006f;

        public static int chip_err = 0x7f090070;

        public static int chip_group_filter = 0x7f090071;

        public static int chip_in = 0x7f090072;

        public static int chip_out = 0x7f090073;

        public static int et_base = 0x7f0900ae;

        public static int et_identifier = 0x7f0900af;

        public static int et_identifier_onb = 0x7f0900b0;

        public static int et_poll = 0x7f0900b1;

        public static int et_server_onb = 0x7f0900b2;

        public static int host = 0x7f0900d3;

        public static int nav_actividad = 0x7f090128;

        public static int nav_config = 0x7f090129;

        public static int nav_estado = 0x7f09012a;

        public static int nav_mensajes = 0x7f09012b;

        public static int progress_onb = 0x7f09015e;

        public static int rv_messages = 0x7f09016a;

        public static int sp_sim = 0x7f09018d;

        public static int sp_zone = 0x7f09018e;

        public static int toolbar = 0x7f0901c7;

        public static int tv_body = 0x7f0901d6;

        public static int tv_dir_icon = 0x7f0901d7;

        public static int tv_error_onb = 0x7f0901d8;

        public static int tv_log = 0x7f0901d9;

        public static int tv_number = 0x7f0901da;

        public static int tv_sim = 0x7f0901db;

        public static int tv_stats = 0x7f0901dc;

        public static int tv_status = 0x7f0901dd;

        public static int tv_time = 0x7f0901de;
    }


    public static final class layout {

    private layout() {}
        public static int activity_main = 0x7f0c001c;

        public static int activity_onboarding = 0x7f0c001d;

        public static int fragment_actividad = 0x7f0c002e;

        public static int fragment_config = 0x7f0c002f;

        public static int fragment_estado = 0x7f0c0030;

        public static int fragment_mensajes = 0x7f0c0031;

        public static int item_message = 0x7f0c0034;
    }


    public static final class menu {

    private menu() {}
        public static int bottom_nav = 0x7f0e0000;

        public static int top_menu = 0x7f0e0001;
    }


    public static final class string {

    private string() {}
        public static int action_clear = 0x7f11001b;

        public static int action_refresh = 0x7f11001c;

        public static int app_name = 0x7f11001e;

        public static int btn_battery = 0x7f110027;

        public static int btn_diag = 0x7f110028;

        public static int btn_paste_config = 0x7f110029;

        public static int btn_perms = 0x7f11002a;

        public static int btn_save = 0x7f11002b;

        public static int btn_scan = 0x7f11002c;

        public static int btn_start = 0x7f11002d;

        public static int btn_stop = 0x7f11002e;

        public static int btn_test_conn = 0x7f11002f;

        public static int btn_test_sms = 0x7f110030;

        public static int clear_confirm_msg = 0x7f11003b;

        public static int clear_confirm_title = 0x7f11003c;

        public static int cleared = 0x7f11003e;

        public static int conn_fail = 0x7f11003f;

        public static int conn_fail_title = 0x7f110040;

        public static int conn_ok = 0x7f110041;

        public static int conn_ok_title = 0x7f110042;

        public static int diag_title = 0x7f110044;

        public static int ev_poll_fail = 0x7f110047;

        public static int ev_recv = 0x7f110048;

        public static int ev_sent_fail_reason = 0x7f110049;

        public static int ev_sent_ok = 0x7f11004a;

        public static int ev_test_sent = 0x7f11004b;

        public static int filter_err = 0x7f11004f;

        public static int filter_in = 0x7f110050;

        public static int filter_out = 0x7f110051;

        public static int filter_todos = 0x7f110052;

        public static int hint_base = 0x7f110054;

        public static int hint_identifier = 0x7f110055;

        public static int hint_poll = 0x7f110056;

        public static int lbl_base = 0x7f110059;

        public static int lbl_identifier = 0x7f11005a;

        public static int lbl_poll = 0x7f11005b;

        public static int lbl_sim = 0x7f11005c;

        public static int lbl_zone = 0x7f11005d;

        public static int log_empty = 0x7f110067;

        public static int msg_detail_title = 0x7f11008e;

        public static int notif_running = 0x7f1100cd;

        public static int notif_sent = 0x7f1100ce;

        public static int onb_connect = 0x7f1100cf;

        public static int onb_identifier_hint = 0x7f1100d0;

        public static int onb_invalid = 0x7f1100d1;

        public static int onb_or = 0x7f1100d2;

        public static int onb_scan = 0x7f1100d3;

        public static int onb_server_hint = 0x7f1100d4;

        public static int onb_shortcut_label = 0x7f1100d5;

        public static int onb_subtitle = 0x7f1100d6;

        public static int onb_title = 0x7f1100d7;

        public static int onb_unreachable = 0x7f1100d8;

        public static int saved = 0x7f1100de;

        public static int scan_cancel = 0x7f1100df;

        public static int scan_prompt = 0x7f1100e0;

        public static int sec_activity = 0x7f1100e5;

        public static int sec_config = 0x7f1100e6;

        public static int sec_perms = 0x7f1100e7;

        public static int send = 0x7f1100e8;

        public static int sim_default = 0x7f1100eb;

        public static int sim_line = 0x7f1100ec;

        public static int sim_unknown = 0x7f1100ed;

        public static int stats_line = 0x7f1100ee;

        public static int status_need_config = 0x7f1100f0;

        public static int status_need_perms = 0x7f1100f1;

        public static int status_running = 0x7f1100f2;

        public static int status_stopped = 0x7f1100f3;

        public static int tab_actividad = 0x7f1100f4;

        public static int tab_config = 0x7f1100f5;

        public static int tab_estado = 0x7f1100f6;

        public static int tab_mensajes = 0x7f1100f7;

        public static int test_sms_dispatched = 0x7f1100f8;

        public static int test_sms_fail = 0x7f1100f9;

        public static int test_sms_number = 0x7f1100fa;

        public static int test_sms_ok = 0x7f1100fb;

        public static int test_sms_text = 0x7f1100fc;

        public static int testing = 0x7f1100fd;

        public static int zone_help = 0x7f1100fe;
    }

}
