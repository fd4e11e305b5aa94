/*
 * Holds a fixed table of named int constants for the rest of the program to read, with no methods
 * and no state beyond the values themselves. Each field is public static final with a literal
 * initializer, so it is a compile-time constant: javac copies the number into every class that
 * reads it, and a change here reaches those classes only when they are recompiled too. Because
 * they are constant expressions, the fields can serve as case labels in a switch on an int. If two
 * labels in one switch held the same number, that switch would fail to compile. Within each family
 * of names that share a prefix, the numbers rise in case-sensitive alphabetical order of the
 * names, not in the order the fields appear in the source.
 */
package dyte.resources;

/**
 * The class is final, so it cannot be extended, and every member is static. Callers read an entry
 * as ViewIds.name without creating an object. The compiler does not check that two entries hold
 * different numbers, so a new entry needs its value checked against the rest of the table by hand.
 */
public final class ViewIds {
    /**
     * At 2131361818 this is the smallest value in the table, well below the next one, 2131362187.
     * Its all-uppercase name fits the case-sensitive ordering, because uppercase letters such as
     * 'T' sort before every lowercase letter.
     */
    public static final int TAG_VIDEO_PARTICIPANT_ID = 2131361818;

    public static final int main_view = 2131365156;

    /**
     * The six entries view1 to view6 hold consecutive values from 2131368878 to 2131368883, rising
     * by one per digit. They are spread through the source, with view2 and view3 far below, so the
     * position of a field says nothing about its value.
     */
    public static final int view1 = 2131368878;

    public static final int button = 2131362713;

    /**
     * The mixed case shows the ordering is case-sensitive. dvpFloating is 2131363524,
     * dyteLabelView is 2131363543 and dyteavatarview is 2131363545, because 'L' sorts before 'a'.
     */
    public static final int dyteLabelView = 2131363543;

    public static final int selfVideoRenderer = 2131366941;

    public static final int rlPoll = 2131366708;

    public static final int plugins_header = 2131366307;

    public static final int newChat = 2131365396;

    public static final int tvRejected = 2131367707;

    public static final int newParticipant = 2131365403;

    public static final int dvpFloating = 2131363524;

    public static final int rlRecording = 2131366710;

    public static final int liveStreamToggleSpacer = 2131364978;

    /**
     * Of the three bottom entries, bottomCenter is 2131362235, bottomLeft is 2131362238 and
     * bottomRight is 2131362240. The values rise with the names but leave gaps, so adjacent names
     * need not differ by exactly one.
     */
    public static final int bottomLeft = 2131362238;

    public static final int rooView = 2131366744;

    public static final int ivPinned = 2131364691;

    /**
     * The create_poll family runs as eleven consecutive values, from create_poll_button at
     * 2131363309 to create_poll_text_view_question at 2131363319. For example, checkbox_anonymous
     * is 2131363311 and checkbox_hide_result is 2131363312.
     */
    public static final int create_poll_checkbox_anonymous = 2131363311;

    public static final int barrier_dyte_header_text = 2131362187;

    /**
     * The chat_image_message entries rise in name order: image_view is 2131362887, sender_name is
     * 2131362888 and time is 2131362889. They are followed by chat_image_view_options at
     * 2131362890 and chat_image_view_send at 2131362891.
     */
    public static final int chat_image_message_text_view_sender_name = 2131362888;

    public static final int plugin_text_view_name = 2131366306;

    public static final int imageview_dyte_header_switch_camera = 2131364284;

    public static final int polls_button_create_poll = 2131366332;

    /**
     * The ls_ entries run header 2131365131, indicator 2131365132, timer 2131365133 and title
     * 2131365134. They come just before lv_viewer_count at 2131365140 and main_view at 2131365156.
     */
    public static final int ls_timer = 2131365133;

    public static final int rlTopBar = 2131366714;

    public static final int create_poll_edit_text_question = 2131363313;

    public static final int cameraSpacer = 2131362748;

    public static final int guideline_dyte_header_horizontal = 2131364077;

    public static final int bottomCenter = 2131362235;

    public static final int cvVideoContainer = 2131363344;

    public static final int secondary = 2131366907;

    public static final int ivPrev = 2131364694;

    public static final int header_text_view_title = 2131364093;

    public static final int chat_option_send_image = 2131362900;

    public static final int dyteimagebutton_chat_file_message_download = 2131363556;

    public static final int tvKick = 2131367670;

    public static final int tvName = 2131367681;

    public static final int tvPages = 2131367692;

    public static final int image_viewer_button_close = 2131364278;

    public static final int imageview_dyte_avatar = 2131364282;

    public static final int dytelabelatom_chat_file_message_file_details = 2131363560;

    public static final int tvAudioLable = 2131367630;

    public static final int plugins_text_view_no_plugins = 2131366309;

    public static final int chat_message_text_view_sender_name = 2131362897;

    public static final int spVideoSource = 2131367108;

    public static final int end = 2131363744;

    public static final int rlSettings = 2131366712;

    public static final int constraintlayout_chat_file_message_file_details = 2131363222;

    /**
     * The space_ entries follow their names from cameratoggle_right_livestream_controlbar at
     * 2131367111 to webinarstagetoggle_right_webinar_controlbar at 2131367122. This entry, with
     * webinar after livestream, holds 2131367112.
     */
    public static final int space_cameratoggle_right_webinar_controlbar = 2131367112;

    public static final int space_dyte_header_recording_paginator = 2131367114;

    /**
     * The cl entries rise with their names, from clAudioSpinner at 2131363059 through clError at
     * 2131363067 to clWaitingContainer at 2131363083.
     */
    public static final int clError = 2131363067;

    public static final int danger = 2131363347;

    public static final int pbLoader = 2131366248;

    public static final int rlCancel = 2131366694;

    public static final int dytewebinarstagetoggle_dyte_webinar_controlbar = 2131363590;

    /**
     * The five dytemictoggle entries are consecutive. The livestream controlbar is 2131363575, the
     * meeting controlbar 2131363576, this webinar controlbar 2131363577,
     * join_webinar_stage_confirmation 2131363578 and setup_screen 2131363579.
     */
    public static final int dytemictoggle_dyte_webinar_controlbar = 2131363577;

    public static final int ivCancel = 2131364667;

    public static final int divClose = 2131363445;

    public static final int ivTopBar = 2131364712;

    public static final int ivClose = 2131364669;

    public static final int tvAddRemoveFromStage = 2131367624;

    public static final int ivReject = 2131364697;

    public static final int space_moretoggle_right_livestream_controlbar = 2131367120;

    public static final int dyteavatarview_dyte_participant_tile = 2131363545;

    public static final int tvCount = 2131367647;

    public static final int newPoll = 2131365404;

    public static final int horizontal = 2131364115;

    public static final int dytelabelatom_setup_self_name = 2131363564;

    public static final int clLoader = 2131363072;

    public static final int textInputEditText = 2131367399;

    public static final int chat_edit_text_message = 2131362882;

    public static final int ivAuto = 2131364663;

    public static final int rlAudio = 2131366693;

    public static final int micSpacer = 2131365259;

    public static final int clCustomGrid = 2131363064;

    public static final int create_poll_option_edit_text = 2131363316;

    public static final int space_mictoggle_right_webinar_controlbar = 2131367119;

    public static final int clStateContainer = 2131363077;

    public static final int lv_viewer_count = 2131365140;

    public static final int chat_header = 2131362885;

    public static final int dytenametagview_dyte_participant_tile = 2131363583;

    public static final int tvTopBar = 2131367728;

    public static final int linearlayout_dytegrid_empty_stage_container = 2131364940;

    public static final int create_poll_button = 2131363309;

    public static final int spAudioSource = 2131367107;

    public static final int joinStageSpacer = 2131364777;

    public static final int ivMic = 2131364680;

    public static final int image_viewer_image_view = 2131364279;

    public static final int plugin_image_view_activate = 2131366304;

    public static final int clWaitingContainer = 2131363083;

    public static final int dlaImage = 2131363466;

    public static final int dlaFile = 2131363465;

    public static final int dyteclockview_dyte_header = 2131363553;

    public static final int ls_header = 2131365131;

    /**
     * The dytecameratoggle entries follow the same suffix order as the mic toggles, one value
     * each. Livestream is 2131363548, this meeting one is 2131363549, webinar is 2131363550,
     * join_webinar_stage_confirmation is 2131363551 and setup_screen is 2131363552.
     */
    public static final int dytecameratoggle_dyte_meeting_controlbar = 2131363549;

    public static final int ivMuteAllVideo = 2131364684;

    public static final int ivMuteAllAudio = 2131364683;

    public static final int chat_image_view_options = 2131362890;

    public static final int tvCameraLable = 2131367637;

    public static final int rvPeersHorizontal = 2131366765;

    public static final int clRejectedContainer = 2131363075;

    public static final int plugins_recycler_view = 2131366308;

    public static final int barrier_join_webinar_stage_confirmation = 2131362188;

    public static final int tvPin = 2131367698;

    public static final int rlVideo = 2131366715;

    public static final int imageview_dyte_recording_indicator = 2131364285;

    public static final int divImage = 2131363448;

    public static final int view2 = 2131368879;

    public static final int ivParticipantHostControls = 2131364688;

    public static final int polls_list = 2131366334;

    public static final int dytegridview_webinar_screen = 2131363555;

    public static final int space_mictoggle_right_livestream_controlbar = 2131367118;

    public static final int fragmentContainer = 2131363954;

    public static final int dytegridpaginatorview_dyte_header = 2131363554;

    public static final int clChatContainer = 2131363060;

    public static final int header_button_close = 2131364090;

    public static final int tvInitials = 2131367667;

    public static final int chat_options_view = 2131362901;

    public static final int chat_image_view_send = 2131362891;

    public static final int rvPeers = 2131366764;

    public static final int ivCameraIndicator = 2131364666;

    public static final int btnRetry = 2131362541;

    public static final int ivFullScreen = 2131364672;

    public static final int chat_image_message_text_view_time = 2131362889;

    public static final int chat_image_message_image_view = 2131362887;

    public static final int rlParticipantContainer = 2131366705;

    public static final int dcb_livestream = 2131363364;

    public static final int llScreenShareTags = 2131365008;

    public static final int view6 = 2131368883;

    public static final int rlPin = 2131366706;

    public static final int tvParticipantName = 2131367695;

    public static final int rlParticipant = 2131366704;

    public static final int view4 = 2131368881;

    public static final int chat_options_view_handle = 2131362902;

    public static final int view5 = 2131368882;

    public static final int view3 = 2131368880;

    public static final int plugin_image_view_icon = 2131366305;

    public static final int ivParticipant = 2131364687;

    public static final int llPaginatorContainer = 2131365003;

    public static final int poll_option_text_view_vote_count = 2131366322;

    /**
     * Among the rl entries, rlMeetingOptions is 2131366701, this one 2131366702 and rlParticipant
     * 2131366704. rlPlugins at 2131366707 comes before rlPoll at 2131366708 because "Pl" sorts
     * before "Po".
     */
    public static final int rlMuteAll = 2131366702;

    public static final int tvLable = 2131367671;

    public static final int btnExit = 2131362405;

    public static final int start = 2131367169;

    public static final int rlHostContainer = 2131366699;

    public static final int space_cameratoggle_right_livestream_controlbar = 2131367111;

    public static final int space_joinstage_right_livestream_controlbar = 2131367116;

    public static final int poll_options_container = 2131366323;

    public static final int dytemeetingheaderview_meeting_screen = 2131363572;

    /**
     * A name that is a prefix of another sorts first. ivPin is 2131364690 and ivPinned is
     * 2131364691.
     */
    public static final int ivPin = 2131364690;

    public static final int dbCancel = 2131363361;

    public static final int clDialogContainer = 2131363065;

    public static final int ivPeerImageView = 2131364689;

    public static final int rlChat = 2131366695;

    public static final int space_livestreamtoggle_right_livestream_controlbar = 2131367117;

    /**
     * The dyteleavebutton entries are consecutive: livestream 2131363565, this meeting one
     * 2131363566 and webinar 2131363567.
     */
    public static final int dyteleavebutton_dyte_meeting_controlbar = 2131363566;

    public static final int ivPoll = 2131364693;

    public static final int tvLive = 2131367674;

    public static final int rlMeetingOptions = 2131366701;

    public static final int ivChat = 2131364668;

    public static final int rlStageAddRemove = 2131366713;

    public static final int space_webinarstagetoggle_right_webinar_controlbar = 2131367122;

    public static final int settingsButton = 2131366966;

    public static final int rlKick = 2131366700;

    public static final int rlCustomRenderer = 2131366697;

    public static final int topRight = 2131367549;

    public static final int llGridView = 2131364999;

    public static final int tvMuteAllAudio = 2131367680;

    public static final int dytecameratoggle_dyte_webinar_controlbar = 2131363550;

    public static final int poll_option_text_view = 2131366321;

    public static final int imageview_dyte_controlbar_button_icon = 2131364283;

    public static final int containerSettings = 2131363235;

    public static final int space_moretoggle_right_webinar_controlbar = 2131367121;

    public static final int polls_text_view_no_polls = 2131366335;

    public static final int btnAcceptAll = 2131362291;

    public static final int dytewebinarcontrolbarview_webinar_screen = 2131363589;

    public static final int clSurfaceContainer = 2131363078;

    public static final int divFile = 2131363447;

    public static final int ivSetting = 2131364702;

    public static final int dytemeetingtitletextview_dyte_header = 2131363574;

    public static final int progressbar_dyte_avatar = 2131366459;

    public static final int rlPlugins = 2131366707;

    public static final int ivRecording = 2131364696;

    public static final int create_poll_options_container = 2131363317;

    public static final int chat_empty_view = 2131362883;

    public static final int textview_dyte_recording_indicator = 2131367432;

    public static final int dytecameratoggle_setup_screen = 2131363552;

    public static final int chat_message_text_view_time = 2131362898;

    public static final int create_poll_button_add_option = 2131363310;

    public static final int clPollsContainer = 2131363074;

    public static final int tvSelfInitials = 2131367712;

    public static final int space_dyte_controlbar_button_icon = 2131367113;

    public static final int dbEndCall = 2131363362;

    public static final int create_poll_checkbox_hide_result = 2131363312;

    public static final int ivKick = 2131364676;

    public static final int ls_title = 2131365134;

    public static final int ivNext = 2131364686;

    public static final int dytemeetingheaderview_webinar_screen = 2131363573;

    /**
     * The dytemoretoggle entries hold livestream 2131363580, meeting 2131363581 and webinar
     * 2131363582, matching the suffix order of the leave buttons and toggles above.
     */
    public static final int dytemoretoggle_dyte_livestream_controlbar = 2131363580;

    public static final int dytejoinstage_dyte_livestream_controlbar = 2131363558;

    public static final int moreSpacer = 2131365285;

    public static final int dlaTitle = 2131363468;

    public static final int dytelivestreamindicator_dyte_header = 2131363568;

    public static final int tvErrorMessage = 2131367661;

    public static final int chat_input_view = 2131362893;

    public static final int create_poll_header = 2131363314;

    public static final int dytelivestreamtoggle_dyte_livestream_controlbar = 2131363569;

    public static final int dyteleavebutton_dyte_livestream_controlbar = 2131363565;

    public static final int dytecameratoggle_join_webinar_stage_confirmation = 2131363551;

    public static final int dytemeetingcontrolbarview_meeting_screen = 2131363571;

    public static final int chat_recycler_view = 2131362906;

    public static final int dytemictoggle_setup_screen = 2131363579;

    public static final int textview_dytegrid_empty_stage_title = 2131367434;

    public static final int dlaMessage = 2131363467;

    public static final int create_poll_text_view_options = 2131363318;

    public static final int divider = 2131363449;

    public static final int dytejoinstage_dyte_meeting_controlbar = 2131363559;

    public static final int progressbar_dyte_controlbar_button = 2131366460;

    public static final int topLeft = 2131367547;

    public static final int chat_message_text_view = 2131362896;

    public static final int dyterecordingindicator_dyte_header = 2131363588;

    public static final int polls_header = 2131366333;

    public static final int create_poll_text_view_question = 2131363319;

    public static final int hsvTags = 2131364127;

    public static final int barrier_setup_screen_input = 2131362189;

    public static final int bottomRight = 2131362240;

    public static final int chat_option_send_file = 2131362899;

    public static final int clAudioSpinner = 2131363059;

    public static final int clCreateBottomsheet = 2131363063;

    public static final int clLeft = 2131363070;

    public static final int clPluginsContainer = 2131363073;

    public static final int clRight = 2131363076;

    public static final int clVideoSpinner = 2131363081;

    /**
     * Here case sensitivity decides the order. clWaitListContainer is 2131363082, one below
     * clWaitingContainer at 2131363083, because uppercase 'L' sorts before lowercase 'i'.
     */
    public static final int clWaitListContainer = 2131363082;

    public static final int constraintlayout_join_webinar_stage_confirmation_root = 2131363223;

    public static final int create_poll_option_button_remove = 2131363315;

    public static final int dbEndCallAll = 2131363363;

    public static final int dytebutton_join_webinar_stage_confirmation_cancel = 2131363546;

    public static final int dytebutton_join_webinar_stage_confirmation_confirm = 2131363547;

    public static final int dytecameratoggle_dyte_livestream_controlbar = 2131363548;

    public static final int dytejoinbutton_setup_screen = 2131363557;

    public static final int dytelabelatom_chat_file_message_file_name = 2131363561;

    public static final int dytelabelatom_chat_file_message_sender_name = 2131363562;

    public static final int dytelabelatom_chat_file_message_time = 2131363563;

    public static final int dyteleavebutton_dyte_webinar_controlbar = 2131363567;

    public static final int dytelivestreamtoggle_dyte_meeting_controlbar = 2131363570;

    public static final int dytemictoggle_dyte_livestream_controlbar = 2131363575;

    public static final int dytemictoggle_dyte_meeting_controlbar = 2131363576;

    public static final int dytemictoggle_join_webinar_stage_confirmation = 2131363578;

    public static final int dytemoretoggle_dyte_meeting_controlbar = 2131363581;

    public static final int dytemoretoggle_dyte_webinar_controlbar = 2131363582;

    public static final int dyteparticipantcountview_dyte_header = 2131363584;

    public static final int dyteparticipanttileview_join_webinar_stage_confirmation_preview = 2131363585;

    public static final int dyteparticipanttileview_settings_screen = 2131363586;

    public static final int dyteparticipanttileview_setup_screen = 2131363587;

    public static final int etSearchBox = 2131363764;

    public static final int ivAccept = 2131364659;

    public static final int ivAddRemoveFromStage = 2131364661;

    /**
     * Shorter prefixes come first here as well. ivMuteAll is 2131364682, ivMuteAllAudio is
     * 2131364683 and ivMuteAllVideo is 2131364684.
     */
    public static final int ivMuteAll = 2131364682;

    public static final int ivPlugins = 2131364692;

    public static final int llPollContainer = 2131365004;

    public static final int ls_indicator = 2131365132;

    public static final int participant_header = 2131366231;

    public static final int poll_option_checkbox = 2131366320;

    public static final int poll_text_view_creator = 2131366324;

    public static final int poll_text_view_question = 2131366325;

    public static final int primary = 2131366399;

    public static final int progressbar_meeting_room = 2131366461;

    public static final int rvParticipantView = 2131366763;

    public static final int textview_dyte_avatar_name_initials = 2131367429;

    public static final int textview_dyte_controlbar_button_label = 2131367430;

    public static final int textview_dyte_nametag_name = 2131367431;

    public static final int textview_dytegrid_empty_stage_message = 2131367433;

    public static final int textview_join_webinar_stage_confirmation_message = 2131367437;

    public static final int textview_join_webinar_stage_confirmation_title = 2131367438;

    /**
     * The top entries mirror the bottom ones, with topCenter at 2131367544, topLeft at 2131367547
     * and topRight at 2131367549, again with gaps between them.
     */
    public static final int topCenter = 2131367544;

    /**
     * Among the tv entries, tvRecording is 2131367705 and tvRejected is 2131367707, because "Rec"
     * sorts before "Rej". tvSelfInitials follows at 2131367712.
     */
    public static final int tvRecording = 2131367705;

}
