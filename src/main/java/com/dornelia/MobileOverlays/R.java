package com.dornelia.MobileOverlays;

/** Resource identifiers. */
public final class R {
    public static final class xml {
        public static final int usb_device_filter = 2130968576;
    }
    
    public static final class style {
        public static final int AppBaseTheme = 2131099648;
        public static final int AppTheme = 2131099649;
        public static final int Theme_OverlayAppTransparent = 2131099651;
        public static final int UnityActivityTheme = 2131099650;
    }
    
    public static final class string {
        public static final int app_name = 2131165238;
        public static final int bfblib_ble_lost_connection = 2131165233;
        public static final int bfblib_ble_not_supported = 2131165225;
        public static final int bfblib_ble_unknown_device = 2131165224;
        public static final int bfblib_camera_alert_dialog_message_text = 2131165206;
        public static final int bfblib_camera_alert_dialog_negative_button_title = 2131165205;
        public static final int bfblib_camera_alert_dialog_positive_button_title = 2131165204;
        public static final int bfblib_camera_alert_dialog_title = 2131165203;
        public static final int bfblib_camera_instructions_dialog_dont_show_again_button_text = 2131165209;
        public static final int bfblib_camera_instructions_dialog_positive_button_text = 2131165208;
        public static final int bfblib_camera_instructions_dialog_title = 2131165207;
        public static final int bfblib_difficulty_level_alive_prefix = 2131165221;
        public static final int bfblib_difficulty_level_chooser_dialog_title = 2131165220;
        public static final int bfblib_difficulty_level_id_alive_challenging = 2131165215;
        public static final int bfblib_difficulty_level_id_alive_easy = 2131165212;
        public static final int bfblib_difficulty_level_id_alive_extreme = 2131165216;
        public static final int bfblib_difficulty_level_id_alive_intermediate = 2131165214;
        public static final int bfblib_difficulty_level_id_alive_max = 2131165217;
        public static final int bfblib_difficulty_level_id_alive_raw = 2131165218;
        public static final int bfblib_difficulty_level_id_alive_standard = 2131165213;
        public static final int bfblib_difficulty_level_id_ifeel_auto = 2131165210;
        public static final int bfblib_difficulty_level_id_ifeel_only_raw = 2131165219;
        public static final int bfblib_difficulty_level_id_ifeel_very_easy = 2131165211;
        public static final int bfblib_difficulty_level_ifeel_prefix = 2131165222;
        public static final int bfblib_menu_auto = 2131165231;
        public static final int bfblib_menu_bluetooth_settings = 2131165227;
        public static final int bfblib_menu_quit = 2131165232;
        public static final int bfblib_menu_restart_scan = 2131165228;
        public static final int bfblib_menu_scan = 2131165229;
        public static final int bfblib_menu_stop = 2131165230;
        public static final int bfblib_no_bluetooth_adapter = 2131165226;
        public static final int bfblib_session_storage_mounted = 2131165236;
        public static final int bfblib_session_storage_mounted_readonly = 2131165237;
        public static final int bfblib_session_storage_unmounted = 2131165235;
        public static final int bfblib_title_activity_bluetooth_le_device_scan = 2131165223;
        public static final int bfblib_toast_receiving_rr_intervals = 2131165234;
        public static final int overlay_app_audio_feedback_none = 2131165201;
        public static final int overlay_app_audio_feedback_pacer = 2131165200;
        public static final int overlay_app_audio_feedback_title = 2131165198;
        public static final int overlay_app_audio_feedback_volume = 2131165199;
        public static final int overlay_app_connection_dialog_message = 2131165197;
        public static final int overlay_app_connection_dialog_title = 2131165196;
        public static final int overlay_app_dialog_configure_button_title = 2131165190;
        public static final int overlay_app_dialog_hide_button_title = 2131165191;
        public static final int overlay_app_dialog_text = 2131165189;
        public static final int overlay_app_dialog_title = 2131165188;
        public static final int overlay_app_difficulty_level_chooser_dialog_quit_button_text = 2131165186;
        public static final int overlay_app_difficulty_level_chooser_dialog_start_button_text = 2131165185;
        public static final int overlay_app_difficulty_level_chooser_dialog_title = 2131165184;
        public static final int overlay_app_lost_connection_message_text = 2131165195;
        public static final int overlay_app_name = 2131165187;
        public static final int overlay_app_notification_text_with_scan_button = 2131165194;
        public static final int overlay_app_notification_text_without_scan_button = 2131165193;
        public static final int overlay_app_notification_title = 2131165192;
        public static final int overlay_app_option_fade_text = 2131165202;
    }
    
    public static final class raw {
        public static final int ding700 = 2131034112;
        public static final int in703 = 2131034113;
        public static final int out704 = 2131034114;
    }
    
    public static final class menu {
        public static final int bfblib_main_menu = 2131361792;
    }
    
    public static final class layout {
        public static final int ble_device_list_item = 2130903040;
        public static final int ble_scan_progress = 2130903041;
    }
    
    public static final class integer {
        public static final int bfblib_camera_heart_rate_enabled = 2131296258;
        public static final int bfblib_heart_rate_simulation_enabled = 2131296256;
        public static final int bfblib_write_logcat_output_to_file = 2131296257;
    }
    
    public static final class id {
        public static final int ble_device_address = 2131427329;
        public static final int ble_device_connection_progress = 2131427330;
        public static final int ble_device_name = 2131427328;
        public static final int menu_auto = 2131427334;
        public static final int menu_bluetooth_settings = 2131427332;
        public static final int menu_quit = 2131427337;
        public static final int menu_refresh = 2131427331;
        public static final int menu_restart_scan = 2131427333;
        public static final int menu_scan = 2131427335;
        public static final int menu_stop = 2131427336;
    }
    
    public static final class drawable {
        public static final int app_icon = 2130837504;
        public static final int camera_a_border = 2130837505;
        public static final int camera_b_border = 2130837506;
        public static final int camera_c_border = 2130837507;
        public static final int coach = 2130837508;
        public static final int coach2 = 2130837509;
        public static final int overlay_app_icon = 2130837510;
        public static final int overlay_status_icon = 2130837511;
        public static final int overlay_white_fade_top_and_bottom = 2130837512;
    }
    
    public static final class attr {
    }
    
    public static final class array {
        public static final int bfblib_camera_instructions = 2131230720;
    }
}
