package android.support.v7.mediarouter;

/**
 * Holder for int resource IDs, grouped by resource type in the nested classes string and drawable.
 * Callers refer to the ID by name. The value only has to match the resource table it was built
 * with, so hand edits to one side desynchronise lookups.
 */
public final class R {

    /**
     * String resource IDs. Most fields have literal initializers, so Java treats them as
     * compile-time constants and inlines them into every class that reads them. If a value here
     * changes, callers compiled earlier keep the old number until they are recompiled too.
     */
    public static final class string {
        /**
         * Declaration order is not numeric order, so nothing may assume a field's value from its
         * position in this list.
         */
        public static final int abc_action_menu_overflow_description = 2131623950;
        /**
         * This one is declared first, but its value falls between
         * abc_font_family_display_4_material at 2131623963 and abc_font_family_menu_material at
         * 2131623965.
         */
        public static final int abc_font_family_headline_material = 2131623964;
        public static final int search_menu_title = 2131624408;
        public static final int status_bar_notification_info_overflow = 2131624436;
        /**
         * The mr_ strings use one unbroken run from 2131624279 to 2131624299. The four blank
         * finals below fill the slots 2131624288, 2131624290, 2131624298 and 2131624299.
         */
        public static final int mr_button_content_description = 2131624279;
        public static final int mr_cast_button_connected = 2131624280;
        public static final int mr_cast_button_connecting = 2131624281;
        public static final int mr_cast_button_disconnected = 2131624282;
        public static final int mr_chooser_searching = 2131624283;
        public static final int mr_chooser_title = 2131624284;
        public static final int mr_controller_album_art = 2131624285;
        public static final int mr_controller_casting_screen = 2131624286;
        public static final int mr_controller_close_description = 2131624287;
        /**
         * Blank final with no initializer. The static block below must assign it exactly once, or
         * the class does not compile.
         */
        public static final int mr_controller_collapse_group;
        public static final int mr_controller_disconnect = 2131624289;
        /**
         * Blank final, assigned 2131624290 in the static block. It sits between
         * mr_controller_disconnect at 2131624289 and mr_controller_no_info_available at
         * 2131624291.
         */
        public static final int mr_controller_expand_group;
        public static final int mr_controller_no_info_available = 2131624291;
        public static final int mr_controller_no_media_selected = 2131624292;
        public static final int mr_controller_pause = 2131624293;
        public static final int mr_controller_play = 2131624294;
        public static final int mr_controller_stop = 2131624295;
        public static final int mr_controller_stop_casting = 2131624296;
        public static final int mr_controller_volume_slider = 2131624297;
        /**
         * Blank final, together with mr_user_route_category_name on the next line. They receive
         * the two values just after mr_controller_volume_slider at 2131624297.
         */
        public static final int mr_system_route_name;
        public static final int mr_user_route_category_name;
        public static final int abc_action_bar_home_description = 2131623948;
        public static final int abc_action_bar_up_description = 2131623949;
        public static final int abc_action_mode_done = 2131623951;
        public static final int abc_activity_chooser_view_see_all = 2131623952;
        public static final int abc_activitychooserview_choose_application = 2131623953;
        public static final int abc_capital_off = 2131623954;
        public static final int abc_capital_on = 2131623955;
        public static final int abc_font_family_body_1_material = 2131623956;
        public static final int abc_font_family_body_2_material = 2131623957;
        public static final int abc_font_family_button_material = 2131623958;
        public static final int abc_font_family_caption_material = 2131623959;
        public static final int abc_font_family_display_1_material = 2131623960;
        public static final int abc_font_family_display_2_material = 2131623961;
        public static final int abc_font_family_display_3_material = 2131623962;
        public static final int abc_font_family_display_4_material = 2131623963;
        public static final int abc_font_family_menu_material = 2131623965;
        public static final int abc_font_family_subhead_material = 2131623966;
        public static final int abc_font_family_title_material = 2131623967;
        /**
         * The abc_ string values are not contiguous. They jump from 2131623967 to 2131623978 here,
         * so an ID cannot be reached by adding an offset to another one.
         */
        public static final int abc_search_hint = 2131623978;
        public static final int abc_searchview_description_clear = 2131623979;
        public static final int abc_searchview_description_query = 2131623980;
        public static final int abc_searchview_description_search = 2131623981;
        public static final int abc_searchview_description_submit = 2131623982;
        public static final int abc_searchview_description_voice = 2131623983;
        public static final int abc_shareactionprovider_share_with = 2131623984;
        public static final int abc_shareactionprovider_share_with_application = 2131623985;
        public static final int abc_toolbar_collapse_description = 2131623986;

        // Assigned at class initialization, so these are not compile-time constants.
        static {
            // These values are read at run time, not inlined. So unlike the literal fields, they
            // cannot appear as switch case labels or annotation element values.
            mr_controller_collapse_group = 2131624288;
            mr_controller_expand_group = 2131624290;
            mr_system_route_name = 2131624298;
            mr_user_route_category_name = 2131624299;
        }
    }

    /**
     * Drawable resource IDs, with the same rules as string. Literal fields are inlined into
     * callers, the blank finals are filled in the static block at the end, and declaration order
     * does not follow value order.
     */
    public static final class drawable {
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        /**
         * Value 2131230763 comes right after the star icons declared further down, which take
         * 2131230757 through 2131230762 between this field and abc_ic_search_api_material at
         * 2131230756.
         */
        public static final int abc_ic_voice_search_api_material = 2131230763;
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230767;
        public static final int abc_list_focused_holo = 2131230768;
        public static final int abc_list_longpressed_holo = 2131230769;
        public static final int abc_list_pressed_holo_dark = 2131230770;
        public static final int abc_list_pressed_holo_light = 2131230771;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230772;
        public static final int abc_list_selector_background_transition_holo_light = 2131230773;
        public static final int abc_list_selector_disabled_holo_dark = 2131230774;
        public static final int abc_list_selector_disabled_holo_light = 2131230775;
        public static final int abc_list_selector_holo_dark = 2131230776;
        public static final int abc_list_selector_holo_light = 2131230777;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230778;
        public static final int abc_popup_background_mtrl_mult = 2131230779;
        public static final int abc_ratingbar_indicator_material = 2131230780;
        public static final int abc_ratingbar_material = 2131230781;
        public static final int abc_ratingbar_small_material = 2131230782;
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230784;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230785;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230786;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230787;
        public static final int abc_seekbar_thumb_material = 2131230788;
        public static final int abc_seekbar_tick_mark_material = 2131230789;
        public static final int abc_seekbar_track_material = 2131230790;
        public static final int abc_spinner_mtrl_am_alpha = 2131230791;
        public static final int abc_spinner_textfield_background_material = 2131230792;
        public static final int abc_switch_thumb_material = 2131230793;
        public static final int abc_switch_track_mtrl_alpha = 2131230794;
        public static final int abc_tab_indicator_material = 2131230795;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230796;
        public static final int abc_text_cursor_material = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230798;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230800;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230802;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230803;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230804;
        public static final int abc_textfield_default_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230807;
        public static final int abc_textfield_search_material = 2131230808;
        public static final int abc_vector_test = 2131230809;
        /**
         * Play, pause and stop icons come in dark/light pairs. In each pair the light ID is the
         * dark ID plus one, for example pause 2131231190 and 2131231191.
         */
        public static final int ic_media_pause_dark = 2131231190;
        public static final int ic_media_pause_light = 2131231191;
        public static final int ic_media_play_dark = 2131231192;
        public static final int ic_media_play_light = 2131231193;
        public static final int ic_media_stop_dark = 2131231194;
        public static final int ic_media_stop_light = 2131231195;
        /**
         * Frames 00 to 30 of the connected animation, 31 frames and 62 IDs. For frame n, dark is
         * 2131231196 + 2n and light is that plus one. Frame 05 gives 2131231206 and 2131231207,
         * and frame 30 ends the run at 2131231257. Any index arithmetic over these frames holds
         * only while this interleaved spacing holds.
         */
        public static final int ic_mr_button_connected_00_dark = 2131231196;
        public static final int ic_mr_button_connected_00_light = 2131231197;
        public static final int ic_mr_button_connected_01_dark = 2131231198;
        public static final int ic_mr_button_connected_01_light = 2131231199;
        public static final int ic_mr_button_connected_02_dark = 2131231200;
        public static final int ic_mr_button_connected_02_light = 2131231201;
        public static final int ic_mr_button_connected_03_dark = 2131231202;
        public static final int ic_mr_button_connected_03_light = 2131231203;
        public static final int ic_mr_button_connected_04_dark = 2131231204;
        public static final int ic_mr_button_connected_04_light = 2131231205;
        public static final int ic_mr_button_connected_05_dark = 2131231206;
        public static final int ic_mr_button_connected_05_light = 2131231207;
        public static final int ic_mr_button_connected_06_dark = 2131231208;
        public static final int ic_mr_button_connected_06_light = 2131231209;
        public static final int ic_mr_button_connected_07_dark = 2131231210;
        public static final int ic_mr_button_connected_07_light = 2131231211;
        public static final int ic_mr_button_connected_08_dark = 2131231212;
        public static final int ic_mr_button_connected_08_light = 2131231213;
        public static final int ic_mr_button_connected_09_dark = 2131231214;
        public static final int ic_mr_button_connected_09_light = 2131231215;
        public static final int ic_mr_button_connected_10_dark = 2131231216;
        public static final int ic_mr_button_connected_10_light = 2131231217;
        public static final int ic_mr_button_connected_11_dark = 2131231218;
        public static final int ic_mr_button_connected_11_light = 2131231219;
        public static final int ic_mr_button_connected_12_dark = 2131231220;
        public static final int ic_mr_button_connected_12_light = 2131231221;
        public static final int ic_mr_button_connected_13_dark = 2131231222;
        public static final int ic_mr_button_connected_13_light = 2131231223;
        public static final int ic_mr_button_connected_14_dark = 2131231224;
        public static final int ic_mr_button_connected_14_light = 2131231225;
        public static final int ic_mr_button_connected_15_dark = 2131231226;
        public static final int ic_mr_button_connected_15_light = 2131231227;
        public static final int ic_mr_button_connected_16_dark = 2131231228;
        public static final int ic_mr_button_connected_16_light = 2131231229;
        public static final int ic_mr_button_connected_17_dark = 2131231230;
        public static final int ic_mr_button_connected_17_light = 2131231231;
        public static final int ic_mr_button_connected_18_dark = 2131231232;
        public static final int ic_mr_button_connected_18_light = 2131231233;
        public static final int ic_mr_button_connected_19_dark = 2131231234;
        public static final int ic_mr_button_connected_19_light = 2131231235;
        public static final int ic_mr_button_connected_20_dark = 2131231236;
        public static final int ic_mr_button_connected_20_light = 2131231237;
        public static final int ic_mr_button_connected_21_dark = 2131231238;
        public static final int ic_mr_button_connected_21_light = 2131231239;
        public static final int ic_mr_button_connected_22_dark = 2131231240;
        public static final int ic_mr_button_connected_22_light = 2131231241;
        public static final int ic_mr_button_connected_23_dark = 2131231242;
        public static final int ic_mr_button_connected_23_light = 2131231243;
        public static final int ic_mr_button_connected_24_dark = 2131231244;
        public static final int ic_mr_button_connected_24_light = 2131231245;
        public static final int ic_mr_button_connected_25_dark = 2131231246;
        public static final int ic_mr_button_connected_25_light = 2131231247;
        public static final int ic_mr_button_connected_26_dark = 2131231248;
        public static final int ic_mr_button_connected_26_light = 2131231249;
        public static final int ic_mr_button_connected_27_dark = 2131231250;
        public static final int ic_mr_button_connected_27_light = 2131231251;
        public static final int ic_mr_button_connected_28_dark = 2131231252;
        public static final int ic_mr_button_connected_28_light = 2131231253;
        public static final int ic_mr_button_connected_29_dark = 2131231254;
        public static final int ic_mr_button_connected_29_light = 2131231255;
        public static final int ic_mr_button_connected_30_dark = 2131231256;
        public static final int ic_mr_button_connected_30_light = 2131231257;
        /**
         * The connecting animation starts at 2131231258, directly after the last connected frame.
         * It uses the same interleaving, dark = 2131231258 + 2n and light = dark + 1, up to
         * 2131231319 for frame 30.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131231258;
        public static final int ic_mr_button_connecting_00_light = 2131231259;
        public static final int ic_mr_button_connecting_01_dark = 2131231260;
        public static final int ic_mr_button_connecting_01_light = 2131231261;
        public static final int ic_mr_button_connecting_02_dark = 2131231262;
        public static final int ic_mr_button_connecting_02_light = 2131231263;
        public static final int ic_mr_button_connecting_03_dark = 2131231264;
        public static final int ic_mr_button_connecting_03_light = 2131231265;
        public static final int ic_mr_button_connecting_04_dark = 2131231266;
        public static final int ic_mr_button_connecting_04_light = 2131231267;
        public static final int ic_mr_button_connecting_05_dark = 2131231268;
        public static final int ic_mr_button_connecting_05_light = 2131231269;
        public static final int ic_mr_button_connecting_06_dark = 2131231270;
        public static final int ic_mr_button_connecting_06_light = 2131231271;
        public static final int ic_mr_button_connecting_07_dark = 2131231272;
        public static final int ic_mr_button_connecting_07_light = 2131231273;
        public static final int ic_mr_button_connecting_08_dark = 2131231274;
        public static final int ic_mr_button_connecting_08_light = 2131231275;
        public static final int ic_mr_button_connecting_09_dark = 2131231276;
        public static final int ic_mr_button_connecting_09_light = 2131231277;
        public static final int ic_mr_button_connecting_10_dark = 2131231278;
        public static final int ic_mr_button_connecting_10_light = 2131231279;
        public static final int ic_mr_button_connecting_11_dark = 2131231280;
        public static final int ic_mr_button_connecting_11_light = 2131231281;
        public static final int ic_mr_button_connecting_12_dark = 2131231282;
        public static final int ic_mr_button_connecting_12_light = 2131231283;
        public static final int ic_mr_button_connecting_13_dark = 2131231284;
        public static final int ic_mr_button_connecting_13_light = 2131231285;
        public static final int ic_mr_button_connecting_14_dark = 2131231286;
        public static final int ic_mr_button_connecting_14_light = 2131231287;
        public static final int ic_mr_button_connecting_15_dark = 2131231288;
        public static final int ic_mr_button_connecting_15_light = 2131231289;
        public static final int ic_mr_button_connecting_16_dark = 2131231290;
        public static final int ic_mr_button_connecting_16_light = 2131231291;
        public static final int ic_mr_button_connecting_17_dark = 2131231292;
        public static final int ic_mr_button_connecting_17_light = 2131231293;
        public static final int ic_mr_button_connecting_18_dark = 2131231294;
        public static final int ic_mr_button_connecting_18_light = 2131231295;
        public static final int ic_mr_button_connecting_19_dark = 2131231296;
        public static final int ic_mr_button_connecting_19_light = 2131231297;
        public static final int ic_mr_button_connecting_20_dark = 2131231298;
        public static final int ic_mr_button_connecting_20_light = 2131231299;
        public static final int ic_mr_button_connecting_21_dark = 2131231300;
        public static final int ic_mr_button_connecting_21_light = 2131231301;
        public static final int ic_mr_button_connecting_22_dark = 2131231302;
        public static final int ic_mr_button_connecting_22_light = 2131231303;
        public static final int ic_mr_button_connecting_23_dark = 2131231304;
        public static final int ic_mr_button_connecting_23_light = 2131231305;
        public static final int ic_mr_button_connecting_24_dark = 2131231306;
        public static final int ic_mr_button_connecting_24_light = 2131231307;
        public static final int ic_mr_button_connecting_25_dark = 2131231308;
        public static final int ic_mr_button_connecting_25_light = 2131231309;
        public static final int ic_mr_button_connecting_26_dark = 2131231310;
        public static final int ic_mr_button_connecting_26_light = 2131231311;
        public static final int ic_mr_button_connecting_27_dark = 2131231312;
        public static final int ic_mr_button_connecting_27_light = 2131231313;
        public static final int ic_mr_button_connecting_28_dark = 2131231314;
        public static final int ic_mr_button_connecting_28_light = 2131231315;
        public static final int ic_mr_button_connecting_29_dark = 2131231316;
        public static final int ic_mr_button_connecting_29_light = 2131231317;
        public static final int ic_mr_button_connecting_30_dark = 2131231318;
        public static final int ic_mr_button_connecting_30_light = 2131231319;
        /**
         * Disabled and disconnected icons continue the same run at 2131231320 to 2131231323, again
         * as dark then light.
         */
        public static final int ic_mr_button_disabled_dark = 2131231320;
        public static final int ic_mr_button_disabled_light = 2131231321;
        public static final int ic_mr_button_disconnected_dark = 2131231322;
        public static final int ic_mr_button_disconnected_light = 2131231323;
        public static final int ic_mr_button_grey = 2131231324;
        /**
         * Each mr_button_ drawable has a dark ID followed by its light ID. 2131231437 and
         * 2131231438 form the connected pair.
         */
        public static final int mr_button_connected_dark = 2131231437;
        public static final int mr_button_connected_light = 2131231438;
        public static final int mr_button_connecting_dark = 2131231439;
        public static final int mr_button_connecting_light = 2131231440;
        public static final int mr_button_dark = 2131231441;
        public static final int mr_button_light = 2131231442;
        public static final int mr_dialog_close_dark = 2131231443;
        public static final int mr_dialog_close_light = 2131231444;
        /**
         * Blank final, like mr_group_expand on the next line. The static block assigns 2131231447
         * and 2131231448. These are the two slots between mr_dialog_material_background_light at
         * 2131231446 and mr_media_pause_dark at 2131231449.
         */
        public static final int mr_group_collapse;
        public static final int mr_group_expand;
        public static final int mr_media_pause_dark = 2131231449;
        public static final int mr_media_pause_light = 2131231450;
        public static final int mr_media_play_dark = 2131231451;
        public static final int mr_media_play_light = 2131231452;
        public static final int mr_media_stop_dark = 2131231453;
        public static final int mr_media_stop_light = 2131231454;
        public static final int notification_action_background = 2131231460;
        public static final int notification_bg = 2131231461;
        public static final int notification_bg_low = 2131231462;
        public static final int notification_bg_low_normal = 2131231463;
        public static final int notification_bg_low_pressed = 2131231464;
        public static final int notification_bg_normal = 2131231465;
        public static final int notification_bg_normal_pressed = 2131231466;
        public static final int notification_icon_background = 2131231467;
        public static final int notification_template_icon_bg = 2131231468;
        public static final int notification_template_icon_low_bg = 2131231469;
        public static final int notification_tile_bg = 2131231470;
        public static final int notify_panel_notification_icon_bg = 2131231471;
        /**
         * From here on, fields are declared out of value order again. These IDs lie below the mr_
         * and notification ranges declared above them.
         */
        public static final int ic_audiotrack_dark = 2131231058;
        public static final int ic_audiotrack_light = 2131231059;
        public static final int ic_dialog_close_dark = 2131231094;
        public static final int ic_dialog_close_light = 2131231095;
        /**
         * Sixteen collapse frames, 00 to 15. Frame n is 2131231130 + n, so frame 15 is 2131231145.
         * There is no dark/light split here, so the step is one, not two.
         */
        public static final int ic_group_collapse_00 = 2131231130;
        public static final int ic_group_collapse_01 = 2131231131;
        public static final int ic_group_collapse_02 = 2131231132;
        public static final int ic_group_collapse_03 = 2131231133;
        public static final int ic_group_collapse_04 = 2131231134;
        public static final int ic_group_collapse_05 = 2131231135;
        public static final int ic_group_collapse_06 = 2131231136;
        public static final int ic_group_collapse_07 = 2131231137;
        public static final int ic_group_collapse_08 = 2131231138;
        public static final int ic_group_collapse_09 = 2131231139;
        public static final int ic_group_collapse_10 = 2131231140;
        public static final int ic_group_collapse_11 = 2131231141;
        public static final int ic_group_collapse_12 = 2131231142;
        public static final int ic_group_collapse_13 = 2131231143;
        public static final int ic_group_collapse_14 = 2131231144;
        public static final int ic_group_collapse_15 = 2131231145;
        /**
         * Sixteen expand frames follow directly. Frame n is 2131231146 + n, ending at 2131231161,
         * so each expand frame is its collapse frame plus 16.
         */
        public static final int ic_group_expand_00 = 2131231146;
        public static final int ic_group_expand_01 = 2131231147;
        public static final int ic_group_expand_02 = 2131231148;
        public static final int ic_group_expand_03 = 2131231149;
        public static final int ic_group_expand_04 = 2131231150;
        public static final int ic_group_expand_05 = 2131231151;
        public static final int ic_group_expand_06 = 2131231152;
        public static final int ic_group_expand_07 = 2131231153;
        public static final int ic_group_expand_08 = 2131231154;
        public static final int ic_group_expand_09 = 2131231155;
        public static final int ic_group_expand_10 = 2131231156;
        public static final int ic_group_expand_11 = 2131231157;
        public static final int ic_group_expand_12 = 2131231158;
        public static final int ic_group_expand_13 = 2131231159;
        public static final int ic_group_expand_14 = 2131231160;
        public static final int ic_group_expand_15 = 2131231161;
        /**
         * Speaker and speaker-group icons are not in dark/light pair order. Dark values are
         * 2131231414 and 2131231415, and light values are 2131231416 and 2131231417. Only the tv
         * pair that follows keeps dark then light.
         */
        public static final int ic_vol_type_speaker_dark = 2131231414;
        public static final int ic_vol_type_speaker_group_dark = 2131231415;
        public static final int ic_vol_type_speaker_group_light = 2131231416;
        public static final int ic_vol_type_speaker_light = 2131231417;
        public static final int ic_vol_type_tv_dark = 2131231418;
        public static final int ic_vol_type_tv_light = 2131231419;
        /**
         * These six star icons fill 2131230757 to 2131230762, the gap left in the abc_ic_ run
         * declared near the top of this class.
         */
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        /**
         * The audiotrack pair takes 2131231455 and 2131231456, right after mr_media_stop_light at
         * 2131231454.
         */
        public static final int mr_vol_type_audiotrack_dark = 2131231455;
        public static final int mr_vol_type_audiotrack_light = 2131231456;
        /**
         * Values 2131231445 and 2131231446 sit between mr_dialog_close_light at 2131231444 and the
         * mr_group_ slots assigned below.
         */
        public static final int mr_dialog_material_background_dark = 2131231445;
        public static final int mr_dialog_material_background_light = 2131231446;
        public static final int tooltip_frame_dark = 2131231541;
        public static final int tooltip_frame_light = 2131231542;

        // Assigned at class initialization, so these are not compile-time constants.
        static {
            // Each blank final declared above must be assigned exactly once in this block. A new
            // one without an assignment here fails to compile. Like the string block, these values
            // are read at run time, so they cannot serve as constant case labels.
            mr_group_collapse = 2131231447;
            mr_group_expand = 2131231448;
        }
    }
}
