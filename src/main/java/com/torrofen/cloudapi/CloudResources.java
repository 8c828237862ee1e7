/*
 * Holds int identifier constants for layouts, views and strings in three static nested classes,
 * which callers read by name, such as CloudResources.Layouts.cloudapi_activity_auth. The classes
 * hold no instance state and run no logic. Each value is a compile-time constant, so javac copies
 * it into every class that reads it. Changing a value here therefore requires recompiling those
 * classes, or they keep the old number.
 */
package com.torrofen.cloudapi;

/**
 * Only acts as a namespace. Code reaches the constants through the static nested classes, never
 * through an instance.
 */
public final class CloudResources {

    /**
     * Layout identifiers. Declaration order has no effect, because every entry is read by its
     * name.
     */
    public static final class Layouts {
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_item_layout = 2130903057;
        public static final int abc_screen_content_include = 2130903058;
        public static final int abc_screen_simple = 2130903059;
        public static final int abc_screen_simple_overlay_action_mode = 2130903060;
        public static final int abc_screen_toolbar = 2130903061;
        public static final int abc_search_dropdown_item_icons_2line = 2130903062;
        public static final int abc_search_view = 2130903063;
        public static final int abc_select_dialog_material = 2130903064;
        public static final int adobe_csdk_actionbar = 2130903091;
        public static final int adobe_csdk_common_dialog_fragment = 2130903092;
        public static final int adobe_csdk_common_errorview = 2130903093;
        public static final int adobe_csdk_common_popup_bannerview = 2130903094;
        public static final int adobe_csdk_ux_auth_activity_container_view = 2130903095;
        public static final int adobe_csdk_ux_auth_dialog_proxy_credentials = 2130903096;
        public static final int adobe_csdk_ux_auth_dialog_proxy_title = 2130903097;
        public static final int adobe_csdk_ux_auth_fragment_view = 2130903098;
        public static final int adp_alert_dialog_material = 2130903099;
        public static final int adp_progress_dialog_horizontal_material = 2130903100;
        public static final int adp_progress_dialog_material = 2130903101;
        public static final int adp_select_dialog_item_material = 2130903102;
        public static final int adp_select_dialog_material = 2130903103;
        public static final int adp_select_dialog_multichoice_material = 2130903104;
        public static final int adp_select_dialog_singlechoice_material = 2130903105;
        public static final int cloudapi_activity_auth = 2130903110;
        public static final int notification_media_action = 2130903222;
        public static final int notification_media_cancel_action = 2130903223;
        public static final int notification_template_big_media = 2130903224;
        public static final int notification_template_big_media_narrow = 2130903225;
        public static final int notification_template_lines = 2130903226;
        public static final int notification_template_media = 2130903227;
        public static final int notification_template_part_chronometer = 2130903228;
        public static final int notification_template_part_time = 2130903229;
        public static final int select_dialog_item_material = 2130903259;
        public static final int select_dialog_multichoice_material = 2130903260;
        public static final int select_dialog_singlechoice_material = 2130903261;
        public static final int support_simple_spinner_dropdown_item = 2130903265;

        /**
         * The public no-argument constructor creates an object with no state. Static access
         * through the class is all the constants need.
         */
        public Layouts() {
        }
    }

    /**
     * View identifiers. The values do not follow the order of the names, so code must use the
     * name, never a position or a computed offset.
     */
    public static final class ViewIds {
        public static final int action0 = 2131689985;
        public static final int action_bar = 2131689589;
        public static final int action_bar_activity_content = 2131689472;
        public static final int action_bar_container = 2131689588;
        public static final int action_bar_root = 2131689584;
        public static final int action_bar_spinner = 2131689473;
        public static final int action_bar_subtitle = 2131689558;
        public static final int action_bar_title = 2131689557;
        public static final int action_context_bar = 2131689590;
        public static final int action_divider = 2131689989;
        public static final int action_menu_divider = 2131689474;
        public static final int action_menu_presenter = 2131689475;
        public static final int action_mode_bar = 2131689586;
        public static final int action_mode_bar_stub = 2131689585;
        public static final int action_mode_close_button = 2131689559;
        public static final int activity_chooser_view_content = 2131689560;
        public static final int adobe_csdk_actionbar_title = 2131689659;
        public static final int adobe_csdk_actionbar_toolbar = 2131689658;
        public static final int adobe_csdk_buttons_create_new_folder = 2131689663;
        public static final int adobe_csdk_common_popup_banner_message = 2131689668;
        public static final int adobe_csdk_common_view_error_icon = 2131689666;
        public static final int adobe_csdk_common_view_error_message = 2131689667;
        public static final int adobe_csdk_creativesdk_foundation_auth_fragment_container = 2131689669;
        public static final int adobe_csdk_creativesdk_foundation_auth_progressBar = 2131689673;
        public static final int adobe_csdk_creativesdk_foundation_auth_signin_error = 2131689675;
        public static final int adobe_csdk_creativesdk_foundation_auth_webview_container = 2131689674;
        public static final int adobe_csdk_generic_dialog_fragment_edit_text = 2131689660;
        public static final int adobe_csdk_generic_dialog_fragment_error_container = 2131689661;
        public static final int adobe_csdk_generic_dialog_fragment_error_text = 2131689662;
        public static final int adobe_csdk_generic_dialog_fragment_negative_button = 2131689664;
        public static final int adobe_csdk_generic_dialog_fragment_postive_button = 2131689665;
        public static final int adobe_csdk_proxy_passWord = 2131689672;
        public static final int adobe_csdk_proxy_userName = 2131689671;
        public static final int adobe_csdk_proxy_warningMsg = 2131689670;
        public static final int adp_alertTitle = 2131689480;
        public static final int adp_button1 = 2131689481;
        public static final int adp_button2 = 2131689482;
        public static final int adp_button3 = 2131689483;
        public static final int adp_buttonPanel = 2131689484;
        public static final int adp_contentPanel = 2131689485;
        public static final int adp_custom = 2131689486;
        public static final int adp_customPanel = 2131689487;
        public static final int adp_icon = 2131689488;
        public static final int adp_message = 2131689489;
        public static final int adp_parentPanel = 2131689490;
        public static final int adp_progress = 2131689491;
        public static final int adp_progress_number = 2131689492;
        public static final int adp_progress_percent = 2131689493;
        public static final int adp_scrollView = 2131689494;
        public static final int adp_select_dialog_listview = 2131689495;
        public static final int adp_textSpacerNoButtons = 2131689496;
        public static final int adp_titleDivider = 2131689497;
        public static final int adp_titleDividerTop = 2131689498;
        public static final int adp_title_template = 2131689499;
        public static final int adp_topPanel = 2131689500;
        public static final int alertTitle = 2131689572;
        public static final int always = 2131689534;
        public static final int beginning = 2131689529;
        public static final int body = 2131689676;
        public static final int buttonPanel = 2131689567;
        public static final int cancel_action = 2131689986;
        public static final int checkbox = 2131689581;
        public static final int chronometer = 2131689992;
        public static final int cloudapi_auth_activity_progress_bar = 2131689687;
        public static final int cloudapi_web_oauth = 2131689688;
        public static final int collapseActionView = 2131689535;
        public static final int contentPanel = 2131689573;
        public static final int custom = 2131689579;
        public static final int customPanel = 2131689578;
        public static final int decor_content_parent = 2131689587;
        public static final int default_activity_button = 2131689563;
        public static final int disableHome = 2131689512;
        public static final int edit_query = 2131689591;
        public static final int end = 2131689530;
        public static final int end_padder = 2131689996;
        public static final int expand_activities_button = 2131689561;
        public static final int expanded_menu = 2131689580;
        public static final int home = 2131689504;
        public static final int homeAsUp = 2131689513;
        public static final int icon = 2131689565;
        public static final int ifRoom = 2131689536;
        public static final int image = 2131689562;
        public static final int info = 2131689995;
        public static final int line1 = 2131689990;
        public static final int line3 = 2131689994;
        public static final int listMode = 2131689509;
        public static final int list_item = 2131689564;
        public static final int media_actions = 2131689988;
        public static final int middle = 2131689531;
        public static final int multiply = 2131689519;
        public static final int never = 2131689537;
        public static final int none = 2131689514;
        public static final int normal = 2131689510;
        public static final int parentPanel = 2131689569;
        public static final int progress_circular = 2131689505;
        public static final int progress_horizontal = 2131689506;
        public static final int radio = 2131689583;
        public static final int screen = 2131689520;
        public static final int scrollIndicatorDown = 2131689577;
        public static final int scrollIndicatorUp = 2131689574;
        public static final int scrollView = 2131689575;
        public static final int search_badge = 2131689593;
        public static final int search_bar = 2131689592;
        public static final int search_button = 2131689594;
        public static final int search_close_btn = 2131689599;
        public static final int search_edit_frame = 2131689595;
        public static final int search_go_btn = 2131689601;
        public static final int search_mag_icon = 2131689596;
        public static final int search_plate = 2131689597;
        public static final int search_src_text = 2131689598;
        public static final int search_voice_btn = 2131689602;
        public static final int select_dialog_listview = 2131689603;
        public static final int shortcut = 2131689582;
        public static final int showCustom = 2131689515;
        public static final int showHome = 2131689516;
        public static final int showTitle = 2131689517;
        public static final int spacer = 2131689568;
        public static final int split_action_bar = 2131689507;
        public static final int src_atop = 2131689521;
        public static final int src_in = 2131689522;
        public static final int src_over = 2131689523;
        public static final int status_bar_latest_event_content = 2131689987;
        public static final int submit_area = 2131689600;
        public static final int tabMode = 2131689511;
        public static final int text = 2131689702;
        public static final int text2 = 2131689993;
        public static final int textSpacerNoButtons = 2131689576;
        public static final int time = 2131689991;
        public static final int title = 2131689566;
        public static final int title_template = 2131689571;
        public static final int topPanel = 2131689570;
        public static final int up = 2131689508;
        public static final int useLogo = 2131689518;
        public static final int withText = 2131689538;
        public static final int wrap_content = 2131689539;

        /**
         * The public no-argument constructor creates an object with no state. Static access
         * through the class is all the constants need.
         */
        public ViewIds() {
        }
    }

    /**
     * String identifiers. As in the other nested classes, each field is static final, so it cannot
     * be reassigned at run time.
     */
    public static final class Strings {
        public static final int abc_action_bar_home_description = 2131230720;
        public static final int abc_action_bar_home_description_format = 2131230721;
        public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
        public static final int abc_action_bar_up_description = 2131230723;
        public static final int abc_action_menu_overflow_description = 2131230724;
        public static final int abc_action_mode_done = 2131230725;
        public static final int abc_activity_chooser_view_see_all = 2131230726;
        public static final int abc_activitychooserview_choose_application = 2131230727;
        public static final int abc_capital_off = 2131230728;
        public static final int abc_capital_on = 2131230729;
        public static final int abc_search_hint = 2131230730;
        public static final int abc_searchview_description_clear = 2131230731;
        public static final int abc_searchview_description_query = 2131230732;
        public static final int abc_searchview_description_search = 2131230733;
        public static final int abc_searchview_description_submit = 2131230734;
        public static final int abc_searchview_description_voice = 2131230735;
        public static final int abc_shareactionprovider_share_with = 2131230736;
        public static final int abc_shareactionprovider_share_with_application = 2131230737;
        public static final int abc_toolbar_collapse_description = 2131230738;
        public static final int adobe_csdk_auth_required = 2131231621;
        public static final int adobe_csdk_auth_sign_in_close = 2131231622;
        public static final int adobe_csdk_cancelLogIn = 2131231623;
        public static final int adobe_csdk_common_error_view_no_internet_connection = 2131231624;
        public static final int adobe_csdk_common_error_view_unknown_authenticate_error = 2131231625;
        public static final int adobe_csdk_creative_cloud = 2131231626;
        public static final int adobe_csdk_creative_sdk = 2131231627;
        public static final int adobe_csdk_error_not_entitled_to_video = 2131231628;
        public static final int adobe_csdk_id_authenticator_accesslabel = 2131231629;
        public static final int adobe_csdk_id_authenticator_add_account_error_onlyone = 2131231630;
        public static final int adobe_csdk_id_authenticator_settings_label = 2131231631;
        public static final int adobe_csdk_logIn = 2131231632;
        public static final int adobe_csdk_proxy_passwd_label = 2131231633;
        public static final int adobe_csdk_proxy_username_label = 2131231634;
        public static final int adobe_csdk_warning_msg = 2131231635;
        public static final int cloudapi_adobe = 2131231661;
        public static final int cloudapi_box = 2131231662;
        public static final int cloudapi_dropbox = 2131231663;
        public static final int cloudapi_onedrive = 2131231664;
        public static final int status_bar_notification_info_overflow = 2131230789;

        /**
         * The public no-argument constructor creates an object with no state. Static access
         * through the class is all the constants need.
         */
        public Strings() {
        }
    }
}
