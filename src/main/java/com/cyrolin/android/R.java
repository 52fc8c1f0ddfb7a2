package com.cyrolin.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int china_launcher_foreground = 2130771968;
        public static int china_launcher_monochrome = 2130771969;
        public static int focuslock_icon = 2130771970;
        public static int ic_launcher = 2130771971;
        public static int ic_launcher_monochrome = 2130771972;
        public static int ic_notification = 2130771973;
        public static int pausekite_icon = 2130771974;

        private drawable() {
        }
    }

    public static final class plurals {
        public static int apps_resting = 2130837504;
        public static int apps_to_lock = 2130837505;
        public static int apps_total = 2130837506;
        public static int apps_waiting = 2130837507;
        public static int notification_locked = 2130837508;
        public static int picker_done = 2130837509;

        private plurals() {
        }
    }

    public static final class string {
        public static int accessibility_description = 2130903040;
        public static int accessibility_summary = 2130903041;
        public static int active_footer = 2130903042;
        public static int active_protected_note = 2130903043;
        public static int active_title = 2130903044;
        public static int agree_open_settings = 2130903045;
        public static int app_name = 2130903046;
        public static int app_selected_suffix = 2130903047;
        public static int app_unselected_suffix = 2130903048;
        public static int automatic_unlock = 2130903049;
        public static int back = 2130903050;
        public static int back_edit = 2130903051;
        public static int background_body = 2130903052;
        public static int background_settings = 2130903053;
        public static int background_title = 2130903054;
        public static int buddy_description = 2130903055;
        public static int choose_apps = 2130903056;
        public static int choose_caption = 2130903057;
        public static int choose_required = 2130903058;
        public static int confirm_caption = 2130903059;
        public static int confirm_limits = 2130903060;
        public static int confirm_lock = 2130903061;
        public static int confirm_title = 2130903062;
        public static int deadline_error = 2130903063;
        public static int deadline_hint = 2130903064;
        public static int deadline_label = 2130903065;
        public static int disclosure_body = 2130903066;
        public static int disclosure_privacy = 2130903067;
        public static int done_reflection = 2130903068;
        public static int duration_description = 2130903069;
        public static int duration_error = 2130903070;
        public static int duration_hint = 2130903071;
        public static int enable_notifications = 2130903072;
        public static int encouragement = 2130903073;
        public static int expired_draft = 2130903074;
        public static int filter_all = 2130903075;
        public static int filter_scroll = 2130903076;
        public static int filter_shopping = 2130903077;
        public static int finished_caption = 2130903078;
        public static int follow_system = 2130903079;
        public static int free_duration_description = 2130903080;
        public static int free_trial_note = 2130903081;
        public static int go_home = 2130903082;
        public static int got_it = 2130903083;
        public static int guard_app_title = 2130903084;
        public static int guard_caption = 2130903085;
        public static int guard_unlock = 2130903086;
        public static int guard_wait = 2130903087;
        public static int guard_window_title = 2130903088;
        public static int help = 2130903089;
        public static int help_body = 2130903090;
        public static int help_title = 2130903091;
        public static int language = 2130903092;
        public static int list_separator = 2130903093;
        public static int locked_apps_label = 2130903094;
        public static int minutes_preset = 2130903095;
        public static int minutes_unit = 2130903096;
        public static int mode_deadline = 2130903097;
        public static int mode_duration = 2130903098;
        public static int new_session = 2130903099;
        public static int notification_channel = 2130903100;
        public static int notification_cleanup = 2130903101;
        public static int notification_optional = 2130903102;
        public static int notification_paused = 2130903103;
        public static int notification_protected = 2130903104;
        public static int notification_restore = 2130903105;
        public static int offline_premium_note = 2130903106;
        public static int open_app_info = 2130903107;
        public static int open_focuslock_info = 2130903108;
        public static int paused_footer = 2130903109;
        public static int paused_title = 2130903110;
        public static int paused_warning = 2130903111;
        public static int permission_caption = 2130903112;
        public static int permission_connecting = 2130903113;
        public static int permission_help_body = 2130903114;
        public static int permission_help_link = 2130903115;
        public static int permission_help_title = 2130903116;
        public static int permission_ready = 2130903117;
        public static int permission_step_allow = 2130903118;
        public static int permission_step_enable = 2130903119;
        public static int permission_system_note = 2130903120;
        public static int permission_title = 2130903121;
        public static int picker_empty = 2130903122;
        public static int picker_loading = 2130903123;
        public static int picker_no_match = 2130903124;
        public static int picker_protected_note = 2130903125;
        public static int picker_title = 2130903126;
        public static int predicted_unlock = 2130903127;
        public static int premium_account_note = 2130903128;
        public static int premium_ack_retry = 2130903129;
        public static int premium_buy_price = 2130903130;
        public static int premium_cancelled = 2130903131;
        public static int premium_connection_error = 2130903132;
        public static int premium_continue_free = 2130903133;
        public static int premium_features = 2130903134;
        public static int premium_loading = 2130903135;
        public static int premium_nothing_to_restore = 2130903136;
        public static int premium_one_time = 2130903137;
        public static int premium_owned = 2130903138;
        public static int premium_pending = 2130903139;
        public static int premium_preview_note = 2130903140;
        public static int premium_product_unavailable = 2130903141;
        public static int premium_purchase_unavailable = 2130903142;
        public static int premium_ready = 2130903143;
        public static int premium_required = 2130903144;
        public static int premium_restore = 2130903145;
        public static int premium_setup_pending = 2130903146;
        public static int premium_storage_error = 2130903147;
        public static int premium_title = 2130903148;
        public static int premium_verification_error = 2130903149;
        public static int premium_wait_session = 2130903150;
        public static int privacy_accept = 2130903151;
        public static int privacy_body = 2130903152;
        public static int privacy_decline = 2130903153;
        public static int privacy_intro = 2130903154;
        public static int privacy_offline_data = 2130903155;
        public static int privacy_read = 2130903156;
        public static int privacy_title = 2130903157;
        public static int protected_apps_note = 2130903158;
        public static int recommendation_note = 2130903159;
        public static int remaining_label = 2130903160;
        public static int restore_guard = 2130903161;
        public static int save_failed = 2130903162;
        public static int search_hint = 2130903163;
        public static int selectable_required = 2130903164;
        public static int service_name = 2130903165;
        public static int session_finished = 2130903166;
        public static int settings_missing = 2130903167;
        public static int setup_caption = 2130903168;
        public static int setup_title = 2130903169;
        public static int start_lock = 2130903170;
        public static int status_paused = 2130903171;
        public static int status_preparing = 2130903172;
        public static int status_protected = 2130903173;
        public static int strict_caption = 2130903174;
        public static int strict_title = 2130903175;
        public static int today = 2130903176;
        public static int tomorrow = 2130903177;
        public static int unlock_label = 2130903178;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131034112;
        public static int focus_accessibility_service = 2131034113;
        public static int locales_config = 2131034114;

        private xml() {
        }
    }
}
