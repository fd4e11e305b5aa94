package app.res;

/**
 * Holds only int constants: each field maps a drawable name to a fixed numeric id, and nothing in
 * the class computes or checks them. The class is final and declares no constructor, so code reads
 * the fields statically. Renaming or retyping a field breaks every caller that names it, while
 * changing a value only changes which id callers receive.
 */
public final class DrawableIds {
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230800;
    public static final int abc_action_bar_item_background_material = 2131230801;
    public static final int abc_btn_borderless_material = 2131230802;
    public static final int abc_btn_check_material = 2131230803;
    public static final int abc_btn_check_material_anim = 2131230804;
    /**
     * The two suffixes here, 000 and 015, are part of the names as they stand. Nothing in this
     * class ties them to the values, which simply follow on by one, 2131230805 then 2131230806.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230805;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230806;
    public static final int abc_btn_colored_material = 2131230807;
    public static final int abc_btn_default_mtrl_shape = 2131230808;
    public static final int abc_btn_radio_material = 2131230809;
    public static final int abc_btn_radio_material_anim = 2131230810;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230811;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230812;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230813;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230814;
    public static final int abc_cab_background_internal_bg = 2131230815;
    public static final int abc_cab_background_top_material = 2131230816;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230817;
    public static final int abc_control_background_material = 2131230818;
    public static final int abc_dialog_material_background = 2131230819;
    public static final int abc_edit_text_material = 2131230820;
    public static final int abc_ic_ab_back_material = 2131230821;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230822;
    public static final int abc_ic_clear_material = 2131230823;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230824;
    public static final int abc_ic_go_search_api_material = 2131230825;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230826;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230827;
    public static final int abc_ic_menu_overflow_material = 2131230828;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230829;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230830;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230831;
    public static final int abc_ic_search_api_material = 2131230832;
    public static final int abc_ic_voice_search_api_material = 2131230833;
    public static final int abc_item_background_holo_dark = 2131230834;
    public static final int abc_item_background_holo_light = 2131230835;
    public static final int abc_list_divider_material = 2131230836;
    public static final int abc_list_divider_mtrl_alpha = 2131230837;
    public static final int abc_list_focused_holo = 2131230838;
    public static final int abc_list_longpressed_holo = 2131230839;
    public static final int abc_list_pressed_holo_dark = 2131230840;
    public static final int abc_list_pressed_holo_light = 2131230841;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230842;
    public static final int abc_list_selector_background_transition_holo_light = 2131230843;
    public static final int abc_list_selector_disabled_holo_dark = 2131230844;
    public static final int abc_list_selector_disabled_holo_light = 2131230845;
    public static final int abc_list_selector_holo_dark = 2131230846;
    public static final int abc_list_selector_holo_light = 2131230847;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230848;
    public static final int abc_popup_background_mtrl_mult = 2131230849;
    public static final int abc_ratingbar_indicator_material = 2131230850;
    public static final int abc_ratingbar_material = 2131230851;
    public static final int abc_ratingbar_small_material = 2131230852;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230853;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230854;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230855;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230856;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230857;
    public static final int abc_seekbar_thumb_material = 2131230858;
    public static final int abc_seekbar_tick_mark_material = 2131230859;
    public static final int abc_seekbar_track_material = 2131230860;
    public static final int abc_spinner_mtrl_am_alpha = 2131230861;
    public static final int abc_spinner_textfield_background_material = 2131230862;
    public static final int abc_star_black_48dp = 2131230863;
    public static final int abc_star_half_black_48dp = 2131230864;
    public static final int abc_switch_thumb_material = 2131230865;
    public static final int abc_switch_track_mtrl_alpha = 2131230866;
    public static final int abc_tab_indicator_material = 2131230867;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230868;
    public static final int abc_text_cursor_material = 2131230869;
    public static final int abc_text_select_handle_left_mtrl = 2131230870;
    public static final int abc_text_select_handle_middle_mtrl = 2131230871;
    public static final int abc_text_select_handle_right_mtrl = 2131230872;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230873;
    public static final int abc_textfield_default_mtrl_alpha = 2131230874;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230875;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230876;
    public static final int abc_textfield_search_material = 2131230877;
    public static final int abc_vector_test = 2131230878;
    /**
     * From here the values stop rising by one each line: 2131230880 is followed by 2131230887.
     * Gaps like this mean ids between neighbours are not declared in this class, so a reader
     * cannot infer one field's value from another's.
     */
    public static final int action_button_bg = 2131230879;
    public static final int action_gray_button = 2131230880;
    public static final int assist_background = 2131230887;
    public static final int baseline_remove_red_eye_black_18dp = 2131230900;
    public static final int bg_btn_saved_id = 2131230907;
    /**
     * The values jump again here, from 2131230907 to 2131231001. The ascending order still holds
     * across the gap.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231001;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231002;
    public static final int btn_checkbox_unchecked_mtrl = 2131231003;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231004;
    public static final int btn_radio_off_mtrl = 2131231006;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231007;
    public static final int btn_radio_on_mtrl = 2131231008;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231009;
    public static final int btn_submit_otp = 2131231011;
    public static final int button_brown = 2131231018;
    public static final int button_brown_disabled = 2131231019;
    public static final int button_grey = 2131231020;
    public static final int checked = 2131231022;
    public static final int checkmark_selected = 2131231023;
    public static final int custom_checkbox = 2131231075;
    public static final int down_arrow_hide = 2131231091;
    public static final int drop_shadow = 2131231094;
    /**
     * The ic_ prefixed ids start here at 2131231609, well above the previous entry. The four
     * fields declared below also carry this prefix, but their values are set in the static block
     * instead of inline.
     */
    public static final int ic_arrow_down_24px = 2131231609;
    public static final int ic_arrow_up_24px = 2131231624;
    public static final int ic_assist_banner = 2131231631;
    public static final int ic_close_otp = 2131231783;
    public static final int ic_collapse_copy_2 = 2131231793;
    public static final int ic_collapse_copy_3 = 2131231794;
    public static final int ic_pause_black_24dp = 2131232160;
    public static final int ic_paytm_assist_revamp = 2131232162;
    public static final int ic_paytm_logo = 2131232163;
    public static final int ic_slide_down_copy = 2131232302;
    public static final int ic_slide_up_copy = 2131232303;
    public static final int layout_progress_bg = 2131232433;
    public static final int layout_shadow = 2131232434;
    /**
     * These notification entries rise by one at a time except between 2131232528 and 2131232530.
     * Because of that gap, no field in this class holds 2131232529.
     */
    public static final int notification_action_background = 2131232521;
    public static final int notification_bg = 2131232522;
    public static final int notification_bg_low = 2131232523;
    public static final int notification_bg_low_normal = 2131232524;
    public static final int notification_bg_low_pressed = 2131232525;
    public static final int notification_bg_normal = 2131232526;
    public static final int notification_bg_normal_pressed = 2131232527;
    public static final int notification_icon_background = 2131232528;
    public static final int notification_template_icon_bg = 2131232530;
    public static final int notification_template_icon_low_bg = 2131232531;
    public static final int notification_tile_bg = 2131232532;
    public static final int notify_panel_notification_icon_bg = 2131232533;
    public static final int passcode_background = 2131232536;
    public static final int paytm_assist = 2131232538;
    public static final int paytm_assist_icon = 2131232539;
    public static final int paytm_assist_logo = 2131232540;
    public static final int progress_bar_states = 2131232543;
    public static final int tooltip_frame_dark = 2131232647;
    public static final int tooltip_frame_light = 2131232648;
    public static final int top_round_corner = 2131232649;
    public static final int unchecked = 2131232652;
    public static final int up_arrow_show = 2131232653;

    /**
     * This field and the next three are blank finals. The language requires the static block to
     * assign each exactly once before class initialization finishes, or the class does not
     * compile. Unlike the fields above, they are not constant variables, so callers read them at
     * runtime rather than inlining them, and they cannot be used as case labels in a switch.
     */
    public static final int ic_hide_passcode;

    public static final int ic_show_passcode;

    public static final int ic_checkbox_unselected;

    public static final int ic_checkbox_selected;

    static {
        // Each assignment sets one blank final, so order within the block does not matter to
        // readers, who only see the fields after initialization. Sorted by value, these four ids
        // would fall inside the ascending list above: 2131231766 and 2131231767 between 2131231631
        // and 2131231783, 2131231947 after 2131231794, and 2131232299 before 2131232302.
        ic_checkbox_selected = 2131231766;
        ic_checkbox_unselected = 2131231767;
        ic_hide_passcode = 2131231947;
        ic_show_passcode = 2131232299;
    }

}
