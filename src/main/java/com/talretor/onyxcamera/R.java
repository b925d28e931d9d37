package com.talretor.onyxcamera;

public final class R {

    public static final class attr {
        public static final int button_style = 2130837504;
        public static final int text = 2130837523;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int primary_text_default_material_dark = 2130968580;
        public static final int ripple_material_light = 2130968581;
        public static final int secondary_text_default_material_dark = 2130968582;
        public static final int secondary_text_default_material_light = 2130968583;
    }

    public static final class dimen {
        public static final int notification_large_icon_height = 2131034121;
        public static final int notification_large_icon_width = 2131034122;
        public static final int notification_subtext_size = 2131034129;
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2131099657;
        public static final int spinner_inner = 2131099663;
        public static final int spinner_outer = 2131099664;
    }

    public static final class id {
        public static final int action0 = 2131165184;
        public static final int action_divider = 2131165186;
        public static final int activity_fragment_container_root = 2131165190;
        public static final int base_layout_spinner_inner = 2131165193;
        public static final int base_layout_spinner_outer = 2131165194;
        public static final int bottom = 2131165196;
        public static final int cancel_action = 2131165200;
        public static final int center = 2131165201;
        public static final int chronometer = 2131165204;
        public static final int end = 2131165207;
        public static final int end_padder = 2131165208;
        public static final int fragment_container = 2131165213;
        public static final int icon = 2131165217;
        public static final int info = 2131165219;
        public static final int large = 2131165221;
        public static final int left = 2131165222;
        public static final int line1 = 2131165223;
        public static final int line3 = 2131165224;
        public static final int media_actions = 2131165225;
        public static final int none = 2131165226;
        public static final int normal = 2131165227;
        public static final int right = 2131165232;
        public static final int small = 2131165235;
        public static final int status_bar_latest_event_content = 2131165237;
        public static final int text = 2131165239;
        public static final int text2 = 2131165240;
        public static final int time = 2131165241;
        public static final int title = 2131165242;
        public static final int top = 2131165243;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230720;
        public static final int google_play_services_version = 2131230721;
        public static final int status_bar_notification_info_maxnum = 2131230722;
    }

    public static final class layout {
        public static final int fragment_container = 2131296257;
        public static final int notification_media_action = 2131296260;
        public static final int notification_media_cancel_action = 2131296261;
        public static final int notification_template_big_media = 2131296262;
        public static final int notification_template_big_media_narrow = 2131296264;
        public static final int notification_template_media = 2131296269;
        public static final int notification_template_part_chronometer = 2131296271;
        public static final int notification_template_part_time = 2131296272;
    }

    public static final class raw {
        public static final int awsconfiguration = 2131427328;
        public static final int onyx_camera_awsconfiguration = 2131427329;
    }

    public static final class string {
        public static final int call_onyx_create_first = 2131492866;
        public static final int camera_access_exception_camera_capture_session = 2131492867;
        public static final int camera_access_exception_capturerequest = 2131492868;
        public static final int camera_access_exception_creating_camera_preview_session = 2131492869;
        public static final int camera_access_exception_locking_focus = 2131492870;
        public static final int camera_access_exception_opening_camera = 2131492871;
        public static final int camera_access_exception_precapture = 2131492872;
        public static final int camera_access_exception_preview = 2131492873;
        public static final int camera_access_exception_unlocking_focus = 2131492874;
        public static final int camera_error_code = 2131492875;
        public static final int camera_runtime_exception_lock_open_interruption = 2131492876;
        public static final int camera_runtime_excpetion_lock_close_interruption = 2131492877;
        public static final int camera_timeout_locking_camera = 2131492878;
        public static final int cognito_caching_credentials_provider_identity_pool_id = 2131492879;
        public static final int common_google_play_services_unknown_issue = 2131492880;
        public static final int device_does_not_support_camera2 = 2131492882;
        public static final int dialog_autocapture_timeout_decrease_reticle_size = 2131492883;
        public static final int dialog_autocapture_timeout_increase_reticle_size = 2131492884;
        public static final int dialog_autocapture_timeout_message = 2131492885;
        public static final int dialog_autocapture_timeout_more_time = 2131492886;
        public static final int dialog_autocapture_timeout_title = 2131492887;
        public static final int errorcallback_not_set = 2131492888;
        public static final int failed_to_configure_camera_capture_session = 2131492889;
        public static final int failed_to_open_camera = 2131492890;
        public static final int failed_to_set_camera_mode_parameters = 2131492891;
        public static final int failed_to_set_picture_size = 2131492892;
        public static final int failed_to_start_camera_preview = 2131492893;
        public static final int focused_state_focus_too_low = 2131492896;
        public static final int focusing_state_hardware_failed = 2131492897;
        public static final int image_is_too_low_quality = 2131492903;
        public static final int internet_not_available_for_licensing = 2131492904;
        public static final int license_content_provider_is_null = 2131492906;
        public static final int license_is_not_valid = 2131492907;
        public static final int license_key_malformed = 2131492908;
        public static final int license_key_not_set = 2131492909;
        public static final int license_needs_synchronization = 2131492910;
        public static final int liveness_detection_failed = 2131492911;
        public static final int onyxcallback_not_set = 2131492912;
        public static final int request_camera_permission = 2131492913;
        public static final int request_file_write_permission = 2131492914;
        public static final int sign_in_failure_message_format = 2131492915;
        public static final int status_bar_notification_info_overflow = 2131492916;
        public static final int successcallback_not_set = 2131492917;
        public static final int unable_to_connect_to_license_service = 2131492918;
    }

    public static final class anim {
        public static final int rotate_infinite = 2130771968;
    }

    public static final class styleable {
        public static final int SignInButton_button_style = 0;
        public static final int SignInButton_text = 1;
        public static final int[] SignInButton = {R.attr.button_style, R.attr.text};
    }
}
